package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import gatt.ServiceTarget
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ServiceRequest(
    override val address: String,
    override val serviceUUID: String
) : ServiceTarget
