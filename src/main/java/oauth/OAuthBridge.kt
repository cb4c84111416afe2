package oauth

import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.KitContext
import io.enode.link.util.Logger
import kotlinx.serialization.json.Json
import linkui.ExternalWebViewClient

/**
 * JavaScript bridge (window.AndroidOAuth): opens a sign-in page in the external web view and hands
 * the captured redirect back to the Link UI view.
 */
class OAuthBridge(private val kitContext: KitContext) {

    @JavascriptInterface
    fun configureOAuth(returnChannel: String, body: String?) {
        try {
            if (body == null) throw Exception("configureOAuth() called without request body")
            val config = Json.decodeFromString(OAuthCaptureConfig.serializer(), body)
            Logger.info("[OAuthBridge] configureOAuth($body) with return channel $returnChannel")

            kitContext.activity.runOnUiThread {
                kitContext.externalWebView.webViewClient = CaptureClient(config.redirectUrl)
                kitContext.setContentVisible(true) { kitContext.setContentVisible(false) }
                kitContext.externalWebView.loadUrl(config.url)
                kitContext.linkWebClient.resolvePromise(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            kitContext.linkWebClient.rejectPromise(returnChannel, e)
        }
    }

    /** Sends a navigation to the redirect URL to the Link UI view instead of loading it here. */
    private inner class CaptureClient(private val redirectUrl: String) : ExternalWebViewClient(kitContext) {
        override val logTag: String
            get() = "[OAuthBridge]"

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: return false
            if (!url.startsWith(redirectUrl)) return false

            kitContext.linkWebClient.loadReturnUrl(url)
            return true
        }
    }
}
