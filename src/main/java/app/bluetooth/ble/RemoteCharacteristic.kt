package app.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

/**
 * Represents an Android remote BluetoothGattCharacteristic class
 */
interface RemoteCharacteristic {
    /**
     * Gets the current cached byte array value of this characteristic
     */
    val value: ByteArray

    /**
     * Disables notifications on this characteristic
     *
     * @param callback the callback to be invoked when the notification set operation completes
     */
    fun disableNotifications(callback: (Exception?) -> Unit)

    /**
     * Writes a value to this characteristic
     *
     * @param data the data to write
     * @param callback the callback to be invoked when the write operation is complete
     */
    fun writeValue(data: ByteArray, callback: (Exception?) -> Unit)

    /**
     * Enables notifications on this characteristic
     *
     * @param callback the callback to be invoked when the notification set operation completes
     */
    fun enableNotifications(callback: (Exception?) -> Unit)

    /**
     * Gets the descriptor with the specified UUID objects from this characteristic
     *
     * @param descriptorUUID the GATT descriptor UUID to get
     * @return this characteristics' child descriptor with the specified UUID
     */
    fun getDescriptor(descriptorUUID: UUID): Descriptor?

    /**
     * Handles when a characteristic write callback is fired
     *
     * @param gatt the GATT server
     * @param characteristic the Bluetooth GATT characteristic
     * @param status the status code for whether the write was successful or not
     */
    fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    )
}
