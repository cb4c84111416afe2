/*
 * Implementers must load return URLs; the OAuth and error hooks default to doing nothing.
 */
package linkui

import io.enode.link.model.OAuthCaptureConfig

interface WebViewBridge {
    fun configureOAuth(config: OAuthCaptureConfig) {}

    fun handleError(error: LinkUi.LinkError) {}

    fun loadReturnUrl(returnUrl: String)
}
