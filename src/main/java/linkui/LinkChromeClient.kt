package linkui

import android.webkit.WebChromeClient
import io.enode.link.util.KitContext

/**
 * WebChromeClient for the Link UI view.
 */
class LinkChromeClient(private val kitContext: KitContext) : WebChromeClient()
