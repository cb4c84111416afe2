/*
 * Holds the service UUID to find and a callback taking a nullable service and a nullable
 * exception.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep
import app.bluetooth.ble.GattService
import java.util.UUID

@Keep
data class ServiceDiscoveryJob(
    val serviceUUID: UUID,
    val callback: (GattService?, Exception?) -> Unit
)
