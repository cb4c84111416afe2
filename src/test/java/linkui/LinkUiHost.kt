/*
 * Builds a LinkUi activity under Robolectric the way a host app would start it, and exposes the
 * parts tests drive. Properties initialise top to bottom: Bluetooth is switched on and
 * BluetoothService's binder is registered for binding before the activity is set up, so LinkUi
 * finds both while it starts. Tests then drive the page through client and navigate, and read
 * evaluated JavaScript through scripts. Reading scripts needs RecordingWebView installed as the
 * WebView shadow by the test's config.
 */
package linkui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.ble.BluetoothService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import res.R

/** Starts LinkUi as a host app would, with BluetoothService bound to it and Bluetooth on. */
class LinkUiHost(vararg extras: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
        .also { shadowOf(it).setEnabled(true) }
    val service: BluetoothService = Robolectric.setupService(BluetoothService::class.java)
    val controller = run {
        // Any bindService for this component is answered with the real service's binder, so the
        // Link UI bridge reaches a live BluetoothService.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), service.onBind(null))
        val intent = Intent(app, LinkUi::class.java)
            .putExtra(LinkUi.EXTRA_URL, FLOW_URL)
            .putExtra(LinkUi.EXTRA_REDIRECT_URI, REDIRECT_URI)
        // Extras are added after the defaults, so a pair with the same name replaces the flow URL
        // or redirect URI.
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        // setup() takes the activity through create, start and resume, so the flow load has been
        // requested when this returns.
        Robolectric.buildActivity(LinkUi::class.java, intent).setup()
    }
    val activity: LinkUi = controller.get()
    val webView: WebView = activity.findViewById(R.id.linkKitWebView)!!
    /**
     * Read afresh on each access, so it reflects whatever client the view holds at that moment.
     */
    val client get() = shadowOf(webView).webViewClient as LinkKitWebViewClient

    /** Every script evaluated in the Link UI view, after running what the main thread holds. */
    val scripts: List<String>
        get() {
            // Scripts posted to the main thread are evaluated only when the looper runs, so idling
            // first makes them appear in the list.
            shadowOf(Looper.getMainLooper()).idle()
            return Shadow.extract<RecordingWebView>(webView).scripts
        }

    /**
     * Returns the client's answer: true when LinkUi takes the URL over, false when the view should
     * load it itself.
     */
    fun navigate(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    companion object {
        const val FLOW_URL = "https://flow.example/start"
        const val REDIRECT_URI = "linkapp://done"

        // A main-frame GET with no gesture, redirect or headers.
        fun request(url: String): WebResourceRequest = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}

/** Keeps every script a web view evaluates, where ShadowWebView keeps the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the base shadow still keeps the last script and its
        // callback.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
