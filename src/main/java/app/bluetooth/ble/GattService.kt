package app.bluetooth.ble

import java.util.UUID

/**
 * Represents a BLE GATT service UUID on a device
 */
interface GattService {
    /**
     * Gets a GATT characteristic from another device
     *
     * @param characteristicUUID the characteristic UUID to access
     */
    fun getCharacteristic(characteristicUUID: UUID): RemoteCharacteristic?
}
