/*
 * Runs one timed BLE scan at a time and reports what it sees to a ScanCallbackListener. scan
 * checks that the adapter is enabled and that no scan is running, then startScan turns the
 * request's service UUIDs into scan filters, starts a low-latency scan and schedules its stop ten
 * seconds later on a handler thread. Each scan gets a fresh InternalScanCallback. That callback
 * reports each device address once through onResultFound, or stops the scan and reports
 * onResultMatched when the device's name is in the request's magicSelect.
 */
package app.bluetooth.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import androidx.core.content.ContextCompat.getSystemService
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.util.Logger

class BleScanner(
    private val context: Context,
    private val callback: ScanCallbackListener
) {

    /**
     * Created on first use by startScan, then reused to schedule the stop of every later scan.
     */
    private val handler = lazy {
        HandlerThread("${javaClass.name}_Thread")
            .apply { start() }
            .run { Handler(looper) }
    }

    /**
     * Set under the lock on this in scan, and cleared by the delayed stop task, so a scan call
     * made within those ten seconds returns without starting anything.
     */
    private var scanning = false
    /**
     * Resolved on the first scan and cached, so a null scanner stays null for this instance;
     * startScan then starts nothing but still reports onScanStarted(null).
     */
    private val scanner = lazy { fetchLeScanner() }

    interface ScanCallbackListener {
        fun onScanStarted(scanner: BluetoothLeScanner?)
        fun onScanStopped(scanner: BluetoothLeScanner?)
        fun onResultFound(result: ScanResult)
        fun onResultMatched(result: ScanResult)
    }

    @Throws(Exception::class)
    fun scan(request: RequestDeviceRequest) {
        synchronized(this) {
            // Checked before the scanning flag, so a disabled adapter throws even while an earlier
            // scan's stop is still pending.
            if(!isBluetoothEnabled()) {
                throw Exception("Cannot scan since Bluetooth is disabled")
            }
            if(scanning) return
            scanning = true
            startScan(request)
        }
    }

    /**
     * Gets the BLE scanner from the system Bluetooth adapter.
     */
    private fun fetchLeScanner() =
        getSystemService(context, BluetoothManager::class.java)?.adapter?.bluetoothLeScanner

    private fun getHandler() = handler.value

    private fun getScanner() = scanner.value

    /**
     * False when the manager or the adapter is unavailable.
     */
    private fun isBluetoothEnabled() = getSystemService(context, BluetoothManager::class.java)?.adapter?.isEnabled ?: false

    private class InternalScanCallback(
        private val scanner: BluetoothLeScanner?,
        private val request: RequestDeviceRequest,
        private val callback: ScanCallbackListener
    ): ScanCallback() {
        /**
         * Holds the first result seen for each device address during this scan; it is only read
         * and changed while locked on the set itself.
         */
        private val seenResults = mutableSetOf<ScanResult>()

        private fun handleResult(result: ScanResult) {
            // A match is checked before deduplication, and a matching result is never added to
            // seenResults; the scan is stopped with this same callback object.
            request.magicSelect?.let {
                if(it.isNotEmpty() && it.contains(result.device.name)) {
                    scanner?.stopScan(this)
                    callback.onResultMatched(result)
                    return
                }
            }

            synchronized(seenResults) {
                // Deduplicates by address rather than by ScanResult equality, so a device seen
                // again with a new signal reading is not reported twice.
                if (seenResults.none { it.device.address == result.device.address }) {
                    seenResults.add(result)

                    callback.onResultFound(result)
                }
            }

        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach { handleResult(it) }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleResult(result)
        }
    }

    private fun startScan(request: RequestDeviceRequest) {
        // A scan filter holds one service UUID, so each UUID gets its own and a device matching any
        // of them is found. With no filters or no service UUIDs one empty filter matches every
        // device.
        val filters = mutableListOf<ScanFilter>()
        // Filters without service UUIDs add nothing; e.g. two filters holding [A] and [B, C] give
        // three ScanFilters.
        request.filters?.forEach { filter ->
            filter.serviceUuids?.forEach { filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build()) }
        }
        if (filters.isEmpty()) filters.add(ScanFilter.Builder().build())
        val settings = ScanSettings.Builder().apply {
            setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        }.build()

        val internalCallback = InternalScanCallback(getScanner(), request, callback)

        getScanner()?.startScan(filters, settings, internalCallback)
        this.callback.onScanStarted(getScanner())

        // The stop task captures this scan's callback, so it stops exactly this scan and clears
        // scanning for the next call; if a match already stopped the scan, the task still runs
        // after the full ten seconds and reports onScanStopped.
        getHandler().postDelayed(
            {
            Logger.info("[BLEScanner]  Scanning ended")

            scanning = false
            getScanner()?.stopScan(internalCallback)
            this.callback.onScanStopped(getScanner())
        },
            10000L
        )
        Logger.info("[BLEScanner]  Scanning started")
    }
}
