package app.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import io.enode.link.util.Logger
import java.util.UUID

/**
 * Represents an Android remote BLE GATT service class
 *
 * @property gatt the GATT server
 * @property service the GATT service
 */
class RemoteGattService(private val gatt: BluetoothGatt, private val service: BluetoothGattService) : GattService {
    /**
     * Null until the first lookup, then reused; later lookups never re-read
     * service.characteristics.
     */
    private var characteristics: HashMap<UUID, RemoteCharacteristic>? = null

    /**
     * Loads the characteristics of this service and returns a hash map of characteristic UUID
     * to remote characteristic object
     *
     * @return the loaded characteristics of this service
     */
    private fun loadCharacteristics(): HashMap<UUID, RemoteCharacteristic> {
        val cached = characteristics

        if (cached != null) {
            return cached
        }

        Logger.info("[BluetoothRemoteGATTService] Mapping characteristics since cache did not exist")
        val dict = HashMap<UUID, RemoteCharacteristic>()

        // If two characteristics share a UUID, only the last one is kept.
        for (characteristic in service.characteristics) {
            dict[characteristic.uuid] = GattCharacteristicImpl(gatt, characteristic)
        }

        characteristics = dict
        return dict
    }

    /**
     * Gets a characteristic by the characteristic UUID from the cached characteristics dict.
     * If the cache does not exist yet, the characteristics will be mapped from Android's
     * service characteristics
     *
     * @param characteristicUUID the UUID to get the characteristic of
     * @return the remote characteristic with the specified UUID
     */
    @Synchronized override fun getCharacteristic(characteristicUUID: UUID): RemoteCharacteristic? {
        // Synchronized so concurrent first lookups build the map only once.
        return loadCharacteristics()[characteristicUUID]
    }
}
