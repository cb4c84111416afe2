package app.bluetooth.ble

/**
 * Represents a GATT descriptor UUID on a characteristic
 */
interface Descriptor {
    /**
     * Gets the current value of this descriptor
     */
    val value: ByteArray

    /**
     * Writes a value to the specified descriptor
     *
     * @param data the data to write
     * @param callback the callback to invoke when write operations finish
     */
    fun writeValue(data: ByteArray, callback: (Exception?) -> Unit)

    /**
     * Handles when a descriptor write callback is fired
     *
     * @param status the status code for whether the write was successful or not
     */
    fun onDescriptorWrite(status: Int)
}
