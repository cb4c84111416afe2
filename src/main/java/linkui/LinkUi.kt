package linkui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import io.enode.link.ble.BluetoothService
import io.enode.link.util.KitContext
import res.R

/**
 * The Link UI screen. Started with the flow's URL and redirect URI; finishes with RESULT_OK when
 * the flow reaches the redirect, or RESULT_CANCELED with the error's code and description.
 */
class LinkUi : AppCompatActivity() {

    private lateinit var kitContext: KitContext

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            kitContext.setBluetoothService((binder as BluetoothService.LocalBinder).service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            kitContext.setBluetoothService(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.link_ui)
        kitContext = KitContext(this)
        kitContext.hostOverride = intent.getStringExtra(EXTRA_HOST_OVERRIDE)

        bindService(Intent(this, BluetoothService::class.java), connection, Context.BIND_AUTO_CREATE)

        kitContext.linkWebClient.apply {
            setSdkCallbackHandler(intent.getStringExtra(EXTRA_SDK_CALLBACK_HANDLER))
            intent.getStringExtra(EXTRA_REDIRECT_URI)?.let { redirectUri ->
                configureRedirect(redirectUri) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
            setErrorCallbackAndLoad(intent.getStringExtra(EXTRA_URL) ?: "about:blank") { code, description ->
                setResult(RESULT_CANCELED, Intent()
                    .putExtra(EXTRA_ERROR_CODE, code)
                    .putExtra(EXTRA_ERROR_DESCRIPTION, description))
                finish()
            }
        }
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    /** An error that ended the flow. */
    data class LinkError(val code: String, val description: String)

    companion object {
        const val EXTRA_URL = "io.enode.linkkit.extra.URL"
        const val EXTRA_REDIRECT_URI = "io.enode.linkkit.extra.REDIRECT_URI"
        const val EXTRA_HOST_OVERRIDE = "io.enode.linkkit.extra.HOST_OVERRIDE"
        const val EXTRA_SDK_CALLBACK_HANDLER = "io.enode.linkkit.extra.SDK_CALLBACK_HANDLER"
        const val EXTRA_ERROR_CODE = "io.enode.linkkit.extra.ERROR_CODE"
        const val EXTRA_ERROR_DESCRIPTION = "io.enode.linkkit.extra.ERROR_DESCRIPTION"

        /** Lets the flow's pages be inspected from a desktop browser. */
        fun enableWebViewDebugging(client: WebViewClient) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
}
