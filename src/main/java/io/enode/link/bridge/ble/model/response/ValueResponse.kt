/*
 * Wraps a hex string in a JSON object for a reply.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
internal data class ValueResponse(
    val hex: String
) {
    /**
     * Yields {"hex":"..."}; the string is written as given.
     */
    fun serialize(): String = Json.encodeToString(ValueResponse.serializer(), this)
}
