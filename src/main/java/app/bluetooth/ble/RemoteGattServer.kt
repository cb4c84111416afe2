package app.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.queue.ServiceDiscoveryJob
import io.enode.link.util.HexCodec
import io.enode.link.util.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Represents an Android remote GATT server class
 *
 * @property context the Android context used for access to Android APIs
 * @property device the Android Bluetooth device whose GATT server is used
 */
class RemoteGattServer(private val context: Context, private val device: BluetoothDevice) :
    BluetoothGattCallback(),
    GattServer {
    private var gatt: BluetoothGatt? = null
    /**
     * While true, getService queues requests instead of answering from an incomplete map.
     */
    @Volatile private var discovering = false
    /**
     * Filled only by a successful discovery, so getService returns a null service before then.
     */
    private val services = hashMapOf<UUID, GattService>()
    /**
     * Requests made during discovery, each answered and then cleared once per discovery result.
     */
    private val pendingDiscoveries = ConcurrentLinkedQueue<ServiceDiscoveryJob>()

    /**
     * Helper getter that returns the current Bluetooth GATT. If there is none,
     * [IllegalAccessException] will be thrown.
     *
     * @return the current bound GATT Android service
     * @throws IllegalAccessException if the GATT server is null and is requested
     */
    private val requiredGatt: BluetoothGatt
        get() {
            // A local copy, so the null check and the return see the same value.
            val currentGatt = gatt

            if (currentGatt == null) {
                val error = IllegalAccessException(
                        "Attempted to execute actions on disconnected GATT server"
                )
                Logger.error("GATT Server was requested but null was found", error)
                throw error
            }

            return currentGatt
        }

    /**
     * Shares the lock with the discovery result block, so a request either joins the queue before
     * it is drained or sees discovering already false and reads the new map.
     */
    @Synchronized override fun getService(
        serviceUUID: UUID,
        callback: (GattService?, Exception?) -> Unit
    ) {
        if (discovering) {
            Logger.info(
                    "[BluetoothRemoteGATTServer]  Currently discovering services, enqueueing " +
                            "callback"
            )
            pendingDiscoveries.add(ServiceDiscoveryJob(serviceUUID, callback))
            return
        } else {
            // A UUID the device doesn't offer gives a null service with a null error, not an
            // exception.
            callback(services[serviceUUID], null)
        }
    }

    /**
     * Connects to this GATT server and stores the Android service GATT object. If there is
     * already a GATT server for this device and that service is not null, the connection will
     * be deemed as already created
     *
     * @throws Exception thrown when the implicitly created GATT service is null
     */
    @Synchronized fun connect() {
        // A second call is ignored while a handle is held.
        if (gatt != null) {
            Logger.info(
                    "[BluetoothRemoteGATTServer]  Attempted to connect to an already connected GATT server"
            )
            return
        }

        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE transport on
        // dual-mode devices.
        gatt = device.connectGatt(context, false, this,
                BluetoothDevice.TRANSPORT_LE)

        if (gatt != null) {
            gatt!!.connect()
            // From here until onServicesDiscovered runs, getService calls are queued, including
            // calls made before the connection completes.
            discovering = true
            Logger.info("[BluetoothRemoteGATTServer] Connected to GATT server of device successfully")
        } else {
            val error = Exception("GATT server was null even after connecting")
            Logger.error("[BluetoothRemoteGATTServer]  GATT server should not have been null at this point", error)
            throw error
        }
    }

    /**
     * Disconnects from the GATT server of this device by closing it, if there is one, and drops
     * the closed handle so that connect can open a new one
     */
    @Synchronized override fun disconnect() {
        if (gatt != null) {
            gatt!!.close()
            gatt = null
            Logger.info("[BluetoothRemoteGATTServer]  Successfully closed connection to GATT server of device")
        } else {
            Logger.info(
                "[BluetoothRemoteGATTServer]  Attempted to disconnect to an already connected GATT server"
            )
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?,
                                         characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        Logger.info(
                "[BluetoothRemoteGATTServer] Characteristic changed, broadcasting intent"
        )

        val intent = Intent("io.enode.linkkit.intent.gatt-characteristic-changed")
                .putExtra("io.enode.linkkit.intent.data.device-address", device.address)
                .putExtra("io.enode.linkkit.intent-data.service-uuid",
                        characteristic.service.uuid.toString())
                .putExtra("io.enode.linkkit.intent.data.characteristic-uuid",
                        characteristic.uuid.toString())
                .putExtra("io.enode.linkkit.intent.data.characteristic-value",
                        HexCodec.toHexString(characteristic.value))

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt,
                                      characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        super.onCharacteristicRead(gatt, characteristic, value, status)
        Logger.info(
                "[BluetoothRemoteGATTServer]  Characteristic read, broadcasting intent"
        )

        // Reads are broadcast under the same action as changes and carry the value passed in, not
        // characteristic.value.
        val intent = Intent("io.enode.linkkit.intent.gatt-characteristic-changed")
                .putExtra("io.enode.linkkit.intent.data.device-address", device.address)
                .putExtra("io.enode.linkkit.intent-data.service-uuid",
                        characteristic.service.uuid.toString())
                .putExtra("io.enode.linkkit.intent.data.characteristic-uuid",
                        characteristic.uuid.toString())
                .putExtra("io.enode.linkkit.intent.data.characteristic-value",
                        HexCodec.toHexString(value))
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt,
                                       characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Write results for services or characteristics not in the cache are dropped.
        services[characteristic.service.uuid]?.getCharacteristic(characteristic.uuid)
                ?.onCharacteristicWrite(gatt, characteristic, status)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // Write results for descriptors not in the cache are dropped.
        services[descriptor.characteristic.service.uuid]?.getCharacteristic(descriptor.characteristic.uuid)
                ?.getDescriptor(descriptor.uuid)?.onDescriptorWrite(status)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)

        when (newState) {
            BluetoothProfile.STATE_DISCONNECTED -> {
                val intent = Intent("io.enode.linkkit.intent.gatt-device-disconnected")
                        .putExtra("io.enode.linkkit.intent.data.device-address", device.address)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                // A drop ends any discovery in progress, so the requests waiting for it fail.
                synchronized(this) {
                    discovering = false
                    pendingDiscoveries.forEach { it.callback(null, Exception("Service discovery failed")) }
                    pendingDiscoveries.clear()
                }
            }
            BluetoothProfile.STATE_CONNECTED -> {
                val intent = Intent("io.enode.linkkit.intent.gatt-device-connected")
                        .putExtra("io.enode.linkkit.intent.data.device-address", device.address)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                // Discovery starts on the servers' shared handler thread after the connection
                // callback has returned.
                handler.post {
                    gatt?.discoverServices()
                }
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)

        // Any non-success status fails every queued request with the same exception.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.info("[BluetoothRemoteGATTServer]  Services discovered successfully, setting cache and calling queued callbacks")
            // Rebuilt from scratch so services no longer reported don't linger.
            services.clear()
            requiredGatt.services.forEach {
                services[it.uuid] = RemoteGattService(requiredGatt, it)
            }

            // Clearing the flag and draining the queue under one lock means no request is left
            // waiting once a result arrives.
            synchronized(this) {
                discovering = false

                pendingDiscoveries.forEach {
                    it.callback(services[it.serviceUUID], null)
                }

                pendingDiscoveries.clear()
            }
        } else {
            Logger.warn(
                    "[BluetoothRemoteGATTServer]  Service discovery failed with status code $status"
            )

            synchronized(this) {
                discovering = false

                pendingDiscoveries.forEach {
                    it.callback(null, Exception("Service discovery failed"))
                }

                pendingDiscoveries.clear()
            }
        }

        // Sent after both success and failure; the intent carries no status.
        val intent = Intent("io.enode.linkkit.intent.ACTION_GATT_SERVICES_DISCOVERED")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        /**
         * One thread for every server, started on first use, so each connection starts none.
         */
        private val handler by lazy {
            val handlerThread = HandlerThread("${RemoteGattServer::class.java.name}_Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }
    }
}
