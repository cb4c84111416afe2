/*
 * Holds one activity's shared UI and Bluetooth state: web clients, lazily found views, the
 * BluetoothService reference, an optional URL host override and a permission request queue.
 * Permission requests from any caller are batched. Each callback is queued, only the first
 * launches the system dialog, and its single result is delivered to every queued callback.
 * setContentVisible slides the external content panel in or out and wipes the external WebView
 * when hiding it. checkServicesEnabled throws with a message key when location or Bluetooth is
 * off.
 */
package io.enode.link.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import io.enode.link.ble.BluetoothService
import linkres.ViewIds
import linkui.ExternalWebViewClient
import linkui.LinkChromeClient
import linkui.LinkKitWebViewClient
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class KitContext(val activity: AppCompatActivity) {

  val linkWebClient: LinkKitWebViewClient = LinkKitWebViewClient(this)
  val linkChromeClient: LinkChromeClient = LinkChromeClient(this)

  private val externalWebClient: ExternalWebViewClient by lazy { ExternalWebViewClient(this) }

  /**
   * These lookups run on first access and are then cached, so none may be touched before the
   * activity's content view is set.
   */
  val rootLayout: ConstraintLayout by lazy {
    activity.findViewById(ViewIds.rootLayout)
  }
  val linkKitWebView: WebView by lazy {
    activity.findViewById(ViewIds.linkKitWebView)
  }
  val externalWebView: WebView by lazy {
    activity.findViewById(ViewIds.externalWebView)
  }
  private val externalContentLayout: ConstraintLayout by lazy {
    activity.findViewById(ViewIds.externalContentLayout)
  }
  private val toolbarCloseBtn: ImageView by lazy {
    activity.findViewById(ViewIds.toolbarCloseBtn)
  }
  val toolbarTextView: TextView by lazy {
    activity.findViewById(ViewIds.toolbarText)
  }
  val isContentVisible get() = contentVisible

  private var contentVisible: Boolean = false

  private var bluetoothService: BluetoothService? = null
  val bluetoothServiceOrNull get() = bluetoothService

  private val permissionQueue: Queue<PermissionQueueJob> = ConcurrentLinkedQueue()
  private var permissionRequestPending = false

  var hostOverride: String? = null

  /**
   * registerForActivityResult must be called before the activity is started, so this object has to
   * be constructed early, for example in onCreate.
   */
  private val permissionLauncher: ActivityResultLauncher<Array<String>> =
    activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
      val missingPermissions = mutableMapOf<String, Boolean>()

      for (permResult in result) {
        if (!permResult.value) {
          Logger.warn("[KitContext] Required permission was not granted: '${permResult.key}'")
          missingPermissions[permResult.key] = permResult.value
        }
      }

      // Only denied entries are collected, so one denial makes the flag false for every waiting
      // callback.
      val permissionGranted = missingPermissions.isEmpty()
      // Uses the same lock as requestPermissions. A request arriving during delivery either gets
      // this result or, after the flag resets, starts a new launch.
      synchronized(this) {
        for (job in permissionQueue)
          job.callback.invoke(permissionGranted)

        permissionQueue.clear()
        permissionRequestPending = false
      }
    }

  fun checkServicesEnabled() {

    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    val isLocationEnabled = locationManager?.let {
      it.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
              it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } ?: false
    Logger.info("[KitContext] Location services enabled: $isLocationEnabled")

    // Location is checked first, so with both services off the caller sees
    // error_location_unavailable.
    if (!isLocationEnabled) throw Exception("error_location_unavailable")

    val adapter = ContextCompat.getSystemService(
      activity,
      BluetoothManager::class.java
    )?.adapter
    val isBleEnabled = adapter?.isEnabled ?: false
    Logger.info("[KitContext] Bluetooth enabled: $isBleEnabled")
    if (!isBleEnabled) throw Exception("error_bluetooth_unavailable")
  }

  fun requireBluetoothService(): BluetoothService {
    return bluetoothService ?: throw Exception("Bluetooth Service not initialized")
  }

  fun setBluetoothService(service: BluetoothService?) {
    bluetoothService = service
  }

  /**
   * Returns the URL unchanged on any exception. The replace is plain text, so every occurrence of
   * the host string anywhere in the URL becomes hostOverride, not just the authority.
   */
  fun rewriteUrl(originalUrl: String): String {
    return try {
      if (isHostOverridden(originalUrl)) {
        val parsedUri = Uri.parse(originalUrl)
        // Swaps the URL's host for the override host
        originalUrl.replace(parsedUri.host ?: "", hostOverride ?: "", false)
      } else originalUrl
    } catch (e: Exception) {
      originalUrl
    }
  }

  fun requestPermissions(callback: (Boolean) -> Unit) {
    var requestPermissions = arrayOf(
      Manifest.permission.BLUETOOTH,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      requestPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
      )
    }

    synchronized (this) {
      permissionQueue.add(PermissionQueueJob(callback))

      // Later callers only enqueue and are answered when the request already launched returns.
      if (!permissionRequestPending) {
        permissionRequestPending = true
        permissionLauncher.launch(requestPermissions)
      }
    }
  }

  fun setContentVisible(visible: Boolean, onClick: ((View) -> Unit)? = null) {
    if (!visible) {
      // Hiding stops and clears the external WebView, so the next showing starts from a blank page
      // with no earlier history or form data.
      externalWebView.stopLoading()

      externalWebView.clearCache(true)
      externalWebView.clearHistory()
      externalWebView.clearFormData()
      externalWebView.loadUrl("about:blank")
    }

    val visibility = if (visible) View.VISIBLE else View.GONE
    // When hiding, the listener is set to null so the close button stops calling an earlier
    // callback.
    val onCloseBtnClick = if (visible) onClick else null

    val transition: Transition = Slide(Gravity.BOTTOM).apply {
      setDuration(250L)
      addTarget(externalContentLayout)
    }

    try {
      val root = externalContentLayout.parent as ViewGroup
      // This must start before the visibility change below so that the change is animated. If it
      // throws, the panel still switches, only without animation.
      TransitionManager.beginDelayedTransition(root, transition)
    } catch (e: Throwable) {
      /*no-op*/
    }

    externalContentLayout.visibility = visibility
    toolbarCloseBtn.setOnClickListener(onCloseBtnClick?.let { cb -> View.OnClickListener { cb(it) } })

    contentVisible = visible
  }

  /**
   * True only when hostOverride is non-blank, the URL has a non-blank host and the regex matches
   * somewhere in the URL text. Any exception gives false.
   */
  fun isHostOverridden(url: String): Boolean {
    return try {
      val overriddenHost = hostOverride
      val originalHost = Regex("([a-z0-9]*)(\\.portal\\.vendor\\.example)")

      if (overriddenHost == null || overriddenHost.isBlank())
        return false

      val result = originalHost.containsMatchIn(url)
      val hostName = Uri.parse(url).host
      Log.e("", "Host: $hostName - hostOverride == $overriddenHost - match == $result")
      return !(hostName == null || hostName.isBlank()) &&
              (!overriddenHost.isBlank() && result)
    } catch (e: Exception) {
      false
    }
  }

  @Keep
  private data class PermissionQueueJob(val callback: (Boolean) -> Unit)
}
