package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ConnectionRequest(
    val address: String
)
