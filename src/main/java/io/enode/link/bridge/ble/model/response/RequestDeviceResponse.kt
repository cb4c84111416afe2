/*
 * Carries a device's address and name, encoded as one JSON object string.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
internal data class RequestDeviceResponse(
    val address: String,
    val name: String
) {
    /**
     * Neither field has a default, so both always appear in the output.
     */
    fun serialize(): String = Json.encodeToString(RequestDeviceResponse.serializer(), this)
}
