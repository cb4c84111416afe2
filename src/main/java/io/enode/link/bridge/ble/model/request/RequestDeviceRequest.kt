package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * magicSelect holds the device names to pick without showing the chooser.
 */
@Keep
@Serializable
data class RequestDeviceRequest(
    val filters: List<Filter>? = null,
    val magicSelect: List<String>? = null
) {
    @Keep
    @Serializable
    data class Filter(
        val serviceUuids: List<String>? = null
    )
}
