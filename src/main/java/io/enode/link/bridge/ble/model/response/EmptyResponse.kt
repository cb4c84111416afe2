/*
 * Encodes an empty reply as JSON text.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
internal data class EmptyResponse(
    val empty: Boolean = true
) {
    /**
     * Default Json skips default values, so this yields {} unless empty is false.
     */
    fun serialize(): String = Json.encodeToString(EmptyResponse.serializer(), this)
}
