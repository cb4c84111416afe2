/*
 * Writes each URL that starts loading into the toolbar text, steps back past pages whose URL
 * contains about:blank, and logs SSL errors with a readable label. The log prefix comes from the
 * overridable logTag, so a subclass can change it without overriding the handlers.
 */
package linkui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.util.KitContext
import io.enode.link.util.Logger

/**
 * WebViewClient for the external web view: shows the current URL and logs SSL errors.
 */
open class ExternalWebViewClient(protected open val kitContext: KitContext) : WebViewClient() {

    companion object {
        private const val LOG_TAG = "[ExternalWebViewClient]"
    }

    /** Prefix used for log messages. */
    open val logTag: String
        get() = LOG_TAG

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Set the URL in the toolbar
        kitContext.toolbarTextView.text = url ?: ""

        // Handle history state
        if (url != null && url.contains("about:blank")) {
            // Goes back in the external web view held by the shared context, not necessarily the
            // view passed in, so the blank page is skipped in history.
            kitContext.externalWebView.goBack()
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The handler argument is not used here; the error is only logged.
        if (error == null) return

        val errorType =
                when (error.primaryError) {
                    SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID - The date of the certificate is invalid"
                    SslError.SSL_EXPIRED -> "SSL_EXPIRED - The certificate has expired"
                    SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH - Hostname mismatch"
                    SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID - The certificate is not yet valid"
                    SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED - The certificate authority is not trusted"
                    else -> "SSL_INVALID - A generic error occurred"
                }

        Logger.e("$logTag SSL Error received: $errorType")
    }
}
