package gatt

/**
 * A request that names a characteristic of a service.
 */
interface CharacteristicTarget : ServiceTarget {
    val characteristicUUID: String
}
