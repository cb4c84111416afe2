package app.bluetooth.ble

import java.util.UUID

/**
 * Represents a GATT server
 */
interface GattServer {
    /**
     * Gets a GATT service object from a device
     *
     * @param serviceUUID the service UUID to get
     * @param callback the callback to pass to the service discovery job
     */
    fun getService(serviceUUID: UUID, callback: (GattService?, Exception?) -> Unit)

    /**
     * Disconnects from the current GATT server
     */
    fun disconnect()
}
