package gatt

/**
 * A request that names a service on a connected device.
 */
interface ServiceTarget {
    val address: String
    val serviceUUID: String
}
