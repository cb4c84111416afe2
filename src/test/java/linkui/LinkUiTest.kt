/*
 * Exercises LinkUi end to end through LinkUiHost: the initial load and its bridges, when the
 * layout becomes visible, how navigation ends the activity with a result, and which scripts it
 * evaluates in the page. Results are read from the activity's shadow. Each error path finishes
 * with RESULT_CANCELED and a code and description extra, as assertError checks. Scripts are
 * compared exactly, so a change in spacing or escaping fails these tests.
 */
package linkui

import android.app.Activity
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import app.bluetooth.BluetoothInterface
import oauth.OAuthBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.R
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LinkUiTest {

    @Test
    fun opensTheFlowWithBothBridgesAndShowsItAtAQuarter() {
        val host = LinkUiHost()
        val web = shadowOf(host.webView)
        val root = host.activity.findViewById<View>(R.id.rootLayout)

        assertEquals(LinkUiHost.FLOW_URL, web.lastLoadedUrl)
        assertTrue(host.webView.settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("AndroidBluetooth") is BluetoothInterface)
        assertTrue(web.getJavascriptInterface("AndroidOAuth") is OAuthBridge)
        assertEquals(View.INVISIBLE, root.visibility)

        // The layout stays hidden until loading has progressed enough: 10 keeps it hidden and 25
        // shows it.
        web.webChromeClient.onProgressChanged(host.webView, 10)
        assertEquals(View.INVISIBLE, root.visibility)
        web.webChromeClient.onProgressChanged(host.webView, 25)
        assertEquals(View.VISIBLE, root.visibility)
    }

    @Test
    fun pageFinishedShowsTheLayout() {
        val host = LinkUiHost()
        // A page finish shows the layout whatever progress was reported.
        host.client.onPageFinished(host.webView, LinkUiHost.FLOW_URL)

        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.rootLayout).visibility)
    }

    @Test
    fun redirectFinishesWithOk() {
        val host = LinkUiHost()

        // An ordinary page in the flow is left to the view, and the activity keeps running.
        assertFalse(host.navigate("https://flow.example/next"))
        assertFalse(host.activity.isFinishing)
        // A URL that starts with the redirect URI matches even with a query attached, and ends the
        // flow with RESULT_OK.
        assertTrue(host.navigate(LinkUiHost.REDIRECT_URI + "?state=1"))
        assertTrue(host.activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).resultCode)
    }

    @Test
    fun backendErrorFinishesWithCodeAndDescription() {
        val host = LinkUiHost()

        // The error parameters are URL-decoded, so "No+consent" arrives as "No consent". The true
        // result means LinkUi handled the URL.
        assertTrue(host.navigate("https://flow.example/cb?error=access_denied&error_description=No+consent"))
        assertError(host, "access_denied", "No consent")
    }

    @Test
    fun errorWithoutDescriptionIsUnknown() {
        val host = LinkUiHost()

        // Without error_description, the description falls back to "Unknown".
        host.navigate("https://flow.example/cb?error=server_error")
        assertError(host, "server_error", "Unknown")
    }

    @Test
    fun sslErrorFinishesWithSslError() {
        val host = LinkUiHost()
        // Only the error's code feeds the description, so any certificate dates will do.
        val cert = SslCertificate("flow.example", "ca", Date(0), Date(1))

        host.client.onReceivedSslError(host.webView, null, SslError(SslError.SSL_EXPIRED, cert, LinkUiHost.FLOW_URL))
        // The description joins the error constant's name and a readable message with " - ".
        assertError(host, "sslError", "SSL_EXPIRED - The certificate has expired")
    }

    @Test
    fun hostOverrideRewritesPortalUrls() {
        val host = LinkUiHost(LinkUi.EXTRA_HOST_OVERRIDE to "portal.test")

        // The host is swapped for the override while scheme, path and query are kept, and the
        // rewritten URL is loaded in the same view.
        assertTrue(host.navigate("https://eu1.portal.vendor.example/link?x=1"))
        assertEquals("https://portal.test/link?x=1", shadowOf(host.webView).lastLoadedUrl)
        // An unrelated host is left to the view.
        assertFalse(host.navigate("https://other.example/link"))
    }

    @Test
    fun serverSidePolyfillIsInitialisedOnce() {
        val host = LinkUiHost()
        val web = shadowOf(host.webView)

        // The first page finish only asks whether the page defines AndroidSDKInit.
        host.client.onPageFinished(host.webView, LinkUiHost.FLOW_URL)
        assertEquals(listOf("typeof window['AndroidSDKInit'] === 'function'"), host.scripts)
        // lastEvaluatedJavascriptCallback belongs to that check. Answering true makes LinkUi call
        // AndroidSDKInit and then fill window._LINK_UI_SDK.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // A second page finish adds nothing, which the count of three below shows.
        host.client.onPageFinished(host.webView, LinkUiHost.FLOW_URL)

        assertEquals(3, host.scripts.size)
        assertEquals("AndroidSDKInit();", host.scripts[1])
        assertTrue(host.scripts[2].startsWith("Object.assign(window._LINK_UI_SDK, {  os: \"android\""))
    }

    @Test
    fun polyfillIsSkippedWhenThePageLacksIt() {
        val host = LinkUiHost()

        host.client.onPageFinished(host.webView, LinkUiHost.FLOW_URL)
        // Answering false leaves the check as the only script evaluated.
        shadowOf(host.webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")

        assertEquals(1, host.scripts.size)
    }

    @Test
    fun sdkCallbackHandlerIsInjectedAndAnswersTheReplies() {
        val script = "window.SDKCallbackHandler = function() {};"
        val host = LinkUiHost(LinkUi.EXTRA_SDK_CALLBACK_HANDLER to script)

        // The handler check runs when the page starts, and a false answer makes LinkUi inject the
        // supplied script.
        host.client.onPageStarted(host.webView, LinkUiHost.FLOW_URL, null)
        assertEquals(listOf("typeof window['SDKCallbackHandler'] === 'function'"), host.scripts)
        shadowOf(host.webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(script, host.scripts[1])

        // Once the handler is injected, replies go through SDKCallbackHandler instead of
        // AndroidCallbackHandler.
        host.client.resolvePromise("c1", "{}")
        assertEquals("SDKCallbackHandler(\"c1\",\"{}\");", host.scripts.last())
    }

    @Test
    fun promisesAreAnsweredOnTheMainThread() {
        val host = LinkUiHost()

        // Channel and JSON are passed as quoted JavaScript strings with inner quotes escaped. The
        // scripts getter idles the main looper first, which is where these calls run.
        host.client.resolvePromise("ch\"1", "{\"hex\":\"0a\"}")
        assertEquals("AndroidCallbackHandler(\"ch\\\"1\",\"{\\\"hex\\\":\\\"0a\\\"}\");", host.scripts.last())
        // A rejection passes null as the result and the exception message as a third argument.
        host.client.rejectPromise("ch2", Exception("went \"wrong\""))
        assertEquals("AndroidCallbackHandler(\"ch2\", null, \"went \\\"wrong\\\"\");", host.scripts.last())
    }

    @Test
    fun boundBluetoothServiceReachesTheBridge() {
        val host = LinkUiHost()
        val bluetooth = shadowOf(host.webView).getJavascriptInterface("AndroidBluetooth") as BluetoothInterface

        // The reply comes back through the bound BluetoothService and resolves the call with an
        // empty object.
        bluetooth.gattDisconnect("c", "{\"address\":\"00:11:22:33:44:55\"}")
        assertEquals("AndroidCallbackHandler(\"c\",\"{}\");", host.scripts.last())
    }

    /**
     * Checks the shape every failure takes: the activity finishing, RESULT_CANCELED, and both
     * error extras.
     */
    private fun assertError(host: LinkUiHost, code: String, description: String) {
        val shadow = shadowOf(host.activity)
        assertTrue(host.activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadow.resultCode)
        assertEquals(code, shadow.resultIntent.getStringExtra(LinkUi.EXTRA_ERROR_CODE))
        assertEquals(description, shadow.resultIntent.getStringExtra(LinkUi.EXTRA_ERROR_DESCRIPTION))
    }
}
