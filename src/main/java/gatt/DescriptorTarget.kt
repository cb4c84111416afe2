package gatt

/**
 * A request that names a descriptor of a characteristic.
 */
interface DescriptorTarget : CharacteristicTarget {
    val descriptorUUID: String
}
