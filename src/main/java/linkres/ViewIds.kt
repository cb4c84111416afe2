package linkres

import res.R

/**
 * The view ids the screen and the device chooser look up.
 */
object ViewIds {
    val rootLayout = R.id.rootLayout
    val linkKitWebView = R.id.linkKitWebView
    val externalWebView = R.id.externalWebView
    val externalContentLayout = R.id.externalContentLayout
    val toolbarCloseBtn = R.id.toolbarCloseBtn
    val toolbarText = R.id.toolbarText
    val progressBar = R.id.progressBar
    val textViewDevice = R.id.textViewDevice
}
