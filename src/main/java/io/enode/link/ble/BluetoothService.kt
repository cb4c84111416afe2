/*
 * Android bound service that keeps at most one GATT connection per device address string. Clients
 * bind, take the service from LocalBinder, then call connect, getConnection and disconnect. Every
 * access to the connection map is synchronized on the map itself. onCreate looks up the system
 * adapter; if there is none, it broadcasts an unavailable intent locally and stops the service.
 * Unbinding disconnects every stored server and empties the map.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.bluetooth.ble.GattServer
import app.bluetooth.ble.RemoteGattServer
import io.enode.link.util.Logger
import java.util.HashMap

class BluetoothService : Service() {

    companion object {
        const val BLUETOOTH_UNAVAILABLE_ACTION: String = "io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"
    }

    // ===============================| DATA |===============================

    private val binder: LocalBinder = LocalBinder()

    /**
     * Null until onCreate runs, and stays null when the device has no adapter; the
     * bluetoothAdapter getter then throws.
     */
    private var adapter: BluetoothAdapter? = null

    /**
     * Keyed by the exact string passed to connect, so the same device written in a different form
     * gets a separate entry.
     */
    private val connections: HashMap<String, GattServer> = hashMapOf()

    // ===============================| INIT |===============================

    override fun onBind(intent: Intent?): IBinder = this.binder

    override fun onCreate() {
        super.onCreate()

        // The nullable cast and ?. mean a missing BluetoothManager also leaves adapter null.
        adapter = (this.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

        if (adapter == null) {
            Logger.f("[BluetoothService] Bluetooth adapter unavailable, shutting down BluetoothService")

            // This reaches only receivers in this app that are registered with
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(BLUETOOTH_UNAVAILABLE_ACTION))

            // No point in having the service live if Bluetooth isn't available
            this.stopSelf()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onUnbind(intent: Intent?): Boolean {
        // Insure all GattServers are shutdown when service is unbound
        synchronized(this.connections) {
            // Disconnecting inside the lock keeps connect from adding a server while teardown
            // runs.
            for ((_, server) in this.connections) {
                server.disconnect()
            }

            // Clearing after the loop avoids changing the map while iterating it.
            this.connections.clear()
        }

        return super.onUnbind(intent)
    }

    // ===============================| PUBLIC |===============================

    inner class LocalBinder : Binder() {
        val service: BluetoothService = this@BluetoothService
    }

    /**
     * Turns a null adapter into a logged exception, so callers always get a non-null adapter or an
     * error.
     */
    private val bluetoothAdapter: BluetoothAdapter get() {
        val adapter = this.adapter

        if (adapter == null) {
            val error = Exception("Attempted to connect without Bluetooth Adapter")

            Logger.error("[BluetoothService] Bluetooth adapter was null", error)

            throw error
        }

        return adapter
    }

    /**
     * Connects to the provided [deviceAddress], returning a [GattServer] instance.
     * If the `deviceAddress` is the same, the same object will be returned.
     **/
    @SuppressLint("MissingPermission")
    fun connect(deviceAddress: String): GattServer {
        // Read first, so a missing adapter fails before the address is checked.
        val adapter = this.bluetoothAdapter

        // checkBluetoothAddress accepts only uppercase hex in six colon-separated pairs; lowercase
        // input is rejected and throws.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Logger.f("[BluetoothService] Attempted to connect to a device using an invalid address")
            throw Exception("Provided device address is invalid")
        }

        // Connections are shared, so only one is allowed per device
        synchronized(this.connections) {
            // let is inline, so this return leaves connect, handing back the stored server without
            // calling connect on it again.
            this.connections[deviceAddress]?.let { gattServer -> return gattServer }

            val targetDevice = adapter.getRemoteDevice(deviceAddress)

            val gattServer = RemoteGattServer(this, targetDevice)
            // Runs while holding the lock, so other callers wait until it returns; if it throws,
            // nothing is stored.
            gattServer.connect()

            this.connections[deviceAddress] = gattServer

            return gattServer
        }
    }

    fun disconnect(deviceAddress: String) {
        // As connections are shared, only one is allowed per device
        synchronized(this.connections) {
            // An unknown address makes both lines no-ops.
            this.connections[deviceAddress]?.disconnect()
            this.connections.remove(deviceAddress)
        }
    }

    fun getConnection(deviceAddress: String): GattServer {
        // Only the lookup holds the lock; logging and throwing happen outside it.
        return synchronized(this.connections) { this.connections[deviceAddress] } ?: run {
            val error = Exception("Not connected to remote device GATT server")

            Logger.error("[BluetoothService] Attempted to get GATT connection for a disconnected device", error)

            throw error
        }
    }
}
