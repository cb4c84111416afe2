/*
 * Tests the bridge LinkUi exposes to the page as AndroidOAuth, which opens a sign-in page in a
 * second WebView and hands the captured redirect back to the Link UI view. JUnit makes a new
 * instance for each test, so each test gets its own LinkUiHost and views. signIn configures the
 * bridge with a sign-in URL and a redirect URL and checks that the call resolves. The tests then
 * follow the redirect, the close button and bad input.
 */
package oauth

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import linkui.LinkUiHost
import linkui.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.R

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OAuthBridgeTest {
    private val host = LinkUiHost()
    private val oauth = shadowOf(host.webView).getJavascriptInterface("AndroidOAuth") as OAuthBridge
    private val external: WebView = host.activity.findViewById(R.id.externalWebView)!!
    private val content: View = host.activity.findViewById(R.id.externalContentLayout)!!

    private fun signIn() {
        // The external view's page-load callbacks run first, before the bridge loads the sign-in
        // page.
        shadowOf(external).performSuccessfulPageLoadClientCallbacks()
        // Both url and redirectUrl are given, and the bridge answers through
        // AndroidCallbackHandler with an empty object.
        oauth.configureOAuth("o", """{"url":"$SIGN_IN","redirectUrl":"$REDIRECT"}""")
        assertEquals("AndroidCallbackHandler(\"o\",\"{}\");", host.scripts.last())
    }

    @Test
    fun showsTheSignInPageWithItsUrlInTheToolbar() {
        assertEquals(View.GONE, content.visibility)
        signIn()

        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(SIGN_IN, shadowOf(external).lastLoadedUrl)
        assertEquals(SIGN_IN, host.activity.findViewById<TextView>(R.id.toolbarText)!!.text.toString())
    }

    @Test
    fun theCapturedRedirectLoadsInLinkUiAndHidesTheSignInPastHalfway() {
        signIn()
        val client = shadowOf(external).webViewClient

        // Pages under the sign-in URL stay in the external view. A URL starting with the redirect
        // is taken over and loaded in the Link UI view.
        assertFalse(client.shouldOverrideUrlLoading(external, LinkUiHost.request("$SIGN_IN/next")))
        assertTrue(client.shouldOverrideUrlLoading(external, LinkUiHost.request("$REDIRECT?code=42")))
        assertEquals("$REDIRECT?code=42", shadowOf(host.webView).lastLoadedUrl)

        val chrome = shadowOf(host.webView).webChromeClient
        // The sign-in layout stays up at 40 and is hidden from 50 on.
        chrome.onProgressChanged(host.webView, 40)
        assertEquals(View.VISIBLE, content.visibility)
        chrome.onProgressChanged(host.webView, 50)
        assertEquals(View.GONE, content.visibility)
    }

    @Test
    fun theCloseButtonHidesTheSignIn() {
        signIn()
        host.activity.findViewById<View>(R.id.toolbarCloseBtn)!!.performClick()

        assertEquals(View.GONE, content.visibility)
        // Closing also clears the external view's history.
        assertTrue(shadowOf(external).wasClearHistoryCalled())
    }

    @Test
    fun aMissingOrBadBodyIsRejected() {
        // A null body is rejected with a fixed message.
        oauth.configureOAuth("o", null)
        assertEquals("AndroidCallbackHandler(\"o\", null, \"configureOAuth() called without request body\");",
            host.scripts.last())

        // A body lacking redirectUrl is rejected too, and the sign-in layout never appears.
        oauth.configureOAuth("p", """{"url":"$SIGN_IN"}""")
        assertTrue(host.scripts.last().startsWith("AndroidCallbackHandler(\"p\", null, "))
        assertEquals(View.GONE, content.visibility)
    }

    companion object {
        const val SIGN_IN = "https://signin.example/authorize"
        const val REDIRECT = "linkapp://oauth"
    }
}
