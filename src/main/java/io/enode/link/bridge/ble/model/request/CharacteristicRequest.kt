package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import gatt.CharacteristicTarget
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class CharacteristicRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String
) : CharacteristicTarget
