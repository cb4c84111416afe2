package linkui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bluetooth.BluetoothInterface
import io.enode.link.util.KitContext
import io.enode.link.util.Logger
import oauth.OAuthBridge

/**
 * WebViewClient for Link UI WebViews that handles URL processing, SDK initialization, bluetooth
 * polyfills and callbacks.
 */
class LinkKitWebViewClient(private val kitContext: KitContext) :
        WebViewClient(),
        WebViewBridge {
    /**
     * A null redirectUri disables redirect interception in shouldOverrideUrlLoading.
     */
    private var redirectUri: String? = null
    private var linkFinishedCallback: (() -> Unit)? = null
    private var errorCallback: ((String, String) -> Unit)? = null
    /**
     * Set once the server-side polyfill is initialized; nothing here resets it, so later pages
     * skip that check.
     */
    private var polyfillInjected: Boolean = false
    /**
     * Non-null switches three things: onPageStarted evaluates this value as script, onPageFinished
     * skips the server-side polyfill, and promise callbacks target SDKCallbackHandler.
     */
    private var sdkCallbackHandler: String? = null
    private var returnUrlLoaded: Boolean = false

    /**
     * Main-looper handler, so promise results can be delivered from any thread.
     */
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * When false, onPageStarted skips callback-handler injection.
     */
    private var pageHooksEnabled: Boolean = true

    /**
     * Configures the redirect URI that will trigger the finish callback when intercepted.
     *
     * @param uri The redirect URI to intercept
     * @param onLinkFinished Callback invoked when the redirect URI is loaded
     */
    fun configureRedirect(uri: String, onLinkFinished: () -> Unit) {
        redirectUri = uri
        linkFinishedCallback = onLinkFinished
        Logger.d("$LOG_TAG Link UI redirect uri has been configured: $uri")
    }

    /**
     * Sets the error callback, configures the Link UI WebView and loads the URL.
     *
     * @param url The URL to load in the WebView
     * @param onError Callback invoked when an error occurs
     */
    fun setErrorCallbackAndLoad(url: String, onError: (String, String) -> Unit) {
        errorCallback = onError

        // Enable debugging
        LinkUi.enableWebViewDebugging(this)

        // Configure WebView
        kitContext.linkKitWebView.apply {
            // Installs kitContext.linkWebClient, which need not be this instance.
            webViewClient = kitContext.linkWebClient
            settings.javaScriptEnabled = true

            // Add JavaScript interfaces
            addJavascriptInterface(BluetoothInterface(kitContext), "AndroidBluetooth")
            // Added before loadUrl so the page being loaded sees window.AndroidBluetooth and
            // window.AndroidOAuth.
            addJavascriptInterface(OAuthBridge(kitContext), "AndroidOAuth")

            webChromeClient =
                    object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            super.onProgressChanged(view, newProgress)

                            // Show layout once past 25% progress
                            if (kitContext.rootLayout.visibility != View.VISIBLE &&
                                            newProgress >= 25
                            ) {
                                // Reveals the layout before onPageFinished once loading reaches
                                // 25%.
                                kitContext.rootLayout.visibility = View.VISIBLE
                            }

                            // After a return URL load, reset content visibility once past 50% progress
                            if (returnUrlLoaded && newProgress >= 50) {
                                // Clearing the flag makes this run once per loadReturnUrl call.
                                kitContext.setContentVisible(false)
                                returnUrlLoaded = false
                            }
                        }
                    }

            // Load the URL
            loadUrl(url)
        }
    }

    /**
     * Handles URL loading requests within the WebView.
     *
     * @param view The WebView that is initiating the request
     * @param request The request containing the URL to be loaded
     * @return true if the URL loading should be handled by this WebView client, false otherwise
     */
    override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
    ): Boolean {
        Logger.d("$LOG_TAG shouldOverrideUrlLoading() -- URL: '${request?.url}'")

        // A null request or URL falls back to the WebView's default loading.
        val url = request?.url ?: return false

        // Handle OAuth errors if present
        if (handleOAuthError(url)) {
            return true
        }

        val urlString = url.toString()

        // Handle redirect URI
        if (redirectUri?.let { urlString.startsWith(it) } == true) {
            linkFinishedCallback?.invoke()
            return true
        }

        // Handle overridden host
        if (kitContext.isHostOverridden(urlString)) {
            // Returning true cancels the original load; only the rewritten URL is loaded.
            view?.loadUrl(kitContext.rewriteUrl(urlString))
            return true
        }

        return false
    }

    private val polyfillCheckScript: String
        get() {
            return """typeof window['AndroidSDKInit'] === 'function'"""
        }

    private val polyfillScript: String
        get() {
            // os_version is the API level as a string, e.g. 34 becomes "34". window._LINK_UI_SDK
            // must already exist or Object.assign throws in the page.
            return "Object.assign(window._LINK_UI_SDK, {  os: \"android\",  sdk_version: \"1.0.0\",  os_version: \"${Build.VERSION.SDK_INT}\"});"
        }

    private val callbackCheckScript: String
        get() {
            return """typeof window['SDKCallbackHandler'] === 'function'"""
        }

    private val callbackHandlerName: String
        get() {
            // Returns a fixed function name, not the stored handler value.
            if (sdkCallbackHandler == null) {
                return "AndroidCallbackHandler"
            } else {
                return "SDKCallbackHandler"
            }
        }

    /**
     * Sets the SDK callback handler script. When set, it is injected on page start if the page
     * does not define its own handler.
     */
    fun setSdkCallbackHandler(handlerScript: String?) {
        sdkCallbackHandler = handlerScript
    }

    /**
     * Initializes the server-side SDK polyfill once a page has finished loading, if the page
     * provides it.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.d("$LOG_TAG onPageFinished() -- URL: '$url'")

        // Show layout
        if (kitContext.rootLayout.visibility != View.VISIBLE) {
            kitContext.rootLayout.visibility = View.VISIBLE
        }

        if (polyfillInjected) {
            return
        }

        // Initialize the server-side polyfill if the page defines it
        synchronized(this) {
            if (sdkCallbackHandler == null && view != null) {
                // The result is JSON-encoded, so a boolean true arrives as the string "true". The
                // callback runs later, after the lock is released.
                view.evaluateJavascript(polyfillCheckScript) { polyfillDefined ->
                    if (polyfillDefined != "true") {
                        Logger.d(
                                "$LOG_TAG Server-Side Android SDK polyfill was not present, not initializing. Check result $polyfillDefined"
                        )
                        return@evaluateJavascript
                    }

                    // AndroidSDKInit runs before the SDK fields are assigned.
                    view.evaluateJavascript("AndroidSDKInit();", null)
                    view.evaluateJavascript(polyfillScript, null)
                    Logger.d("$LOG_TAG Initialized server-side polyfill")

                    polyfillInjected = true
                }
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.d("$LOG_TAG onPageStarted() -- URL: '$url'")

        // If we're ready for page hook events, check to see if we need to apply any page
        // configurations (e.g. callback handler)
        if (!pageHooksEnabled) return

        synchronized(this) {
            if (sdkCallbackHandler != null && view != null) {
                // Local copy gives a non-null value for the later callback.
                val script = sdkCallbackHandler ?: return
                // Injects only when the page has not defined SDKCallbackHandler itself.
                view.evaluateJavascript(callbackCheckScript) { handlerDefined ->
                    if (handlerDefined != "true") {
                        view.evaluateJavascript(script, null)
                        view.evaluateJavascript(polyfillScript, null)
                        Logger.d("$LOG_TAG Injected built-in polyfill")
                    }
                }
            }
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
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

        Logger.e("$LOG_TAG SSL Error received: $errorType")
        // SSL failures reach the error callback with the fixed code "sslError".
        errorCallback?.invoke("sslError", errorType)
    }

    /**
     * Checks if the query param contains an error response.
     *
     * @param url to be checked
     */
    private fun handleOAuthError(url: Uri): Boolean {
        // URLs without an "error" parameter are not treated as errors; "?error=access_denied"
        // alone reports description "Unknown".
        val errorCode = url.getQueryParameter("error") ?: return false

        val errorDescription = url.getQueryParameter("error_description") ?: "Unknown"
        Logger.e(
                "$LOG_TAG Received error from backend. Code: '$errorCode' - Description: $errorDescription"
        )
        errorCallback?.invoke(errorCode, errorDescription)

        return true
    }

    /** Escapes a value for use inside a double-quoted JavaScript string literal. */
    private fun escapeForJsString(value: String): String =
            value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Rejects a promise with an error.
     *
     * @param returnChannel The return channel identifier
     * @param e The exception that caused the rejection
     */
    fun rejectPromise(returnChannel: String, e: Exception) {
        Logger.error("$LOG_TAG Rejecting promise on $returnChannel with exception", e)

        // Posting lets callers resolve or reject from any thread.
        uiHandler.post {
            // A null exception message is sent as the text "null"; the result argument is null.
            kitContext.linkKitWebView.evaluateJavascript(
                    "$callbackHandlerName(\"${escapeForJsString(returnChannel)}\", null, \"${escapeForJsString(e.message.toString())}\");",
                    null
            )
        }
    }

    /**
     * Resolves a promise with a success response.
     *
     * @param returnChannel The return channel identifier
     * @param response The response data as a JSON string
     */
    fun resolvePromise(returnChannel: String, response: String) {
        Logger.d("$LOG_TAG Resolving promise on $returnChannel with response '$response'")

        // Backslashes are escaped first, so those added for quotes are not doubled: {"a":1}
        // becomes {\"a\":1}. The page receives the response as a string, not a parsed object.
        val safeResponse = escapeForJsString(response)

        uiHandler.post {
            kitContext.linkKitWebView.evaluateJavascript(
                    "$callbackHandlerName(\"${escapeForJsString(returnChannel)}\",\"$safeResponse\");",
                    null
            )
        }
    }

    /**
     * Loads a return URL in the WebView.
     *
     * @param returnUrl The URL to load
     */
    override fun loadReturnUrl(returnUrl: String) {
        kitContext.linkKitWebView.loadUrl(returnUrl)
        // Set after loading starts; onProgressChanged clears it at 50% and hides content.
        returnUrlLoaded = true
    }

    companion object {
        private const val LOG_TAG = "[LinkKitWebViewClient]"
    }
}
