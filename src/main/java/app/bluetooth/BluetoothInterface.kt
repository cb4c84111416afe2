/*
 * Bridges Bluetooth LE operations into a WebView by exposing JavaScript-callable methods that each
 * take a return channel and a JSON request body. Each method decodes its body with parseRequest,
 * finds the target it needs through the nested withService → withCharacteristic → withDescriptor
 * lookups, and answers by resolving or rejecting the promise keyed by returnChannel on
 * kitContext.linkWebClient. Many steps finish in callbacks (permission prompt, service lookup,
 * scan events, write and notification results), so an answer may be sent after the JavaScript call
 * has already returned. Device selection runs through a per-call DeviceChooser, which either shows
 * a picker dialog or waits for a match when magicSelect is set.
 */
package app.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.webkit.JavascriptInterface
import app.bluetooth.ble.BleScanner
import app.bluetooth.ble.Descriptor
import app.bluetooth.ble.GattService
import app.bluetooth.ble.RemoteCharacteristic
import gatt.CharacteristicTarget
import gatt.DescriptorTarget
import gatt.ServiceTarget
import io.enode.link.bridge.ble.model.request.CharacteristicRequest
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.request.ConnectionRequest
import io.enode.link.bridge.ble.model.request.DescriptorRequest
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.bridge.ble.model.request.ServiceRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.bridge.ble.model.response.RequestDeviceResponse
import io.enode.link.bridge.ble.model.response.ValueResponse
import io.enode.link.ui.BluetoothDialog
import io.enode.link.util.HexCodec
import io.enode.link.util.KitContext
import io.enode.link.util.Logger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import res.R
import java.util.UUID

/**
 * Keeps no state besides kitContext, so connection, service, characteristic and descriptor lookups
 * are redone through kitContext.requireBluetoothService() on every call.
 */
class BluetoothInterface(private val kitContext: KitContext) {

    /**
     * Resolves with an empty response as soon as connect() returns without throwing, so the
     * resolution confirms only that the request was accepted by the service.
     */
    @JavascriptInterface
    fun gattConnect(returnChannel: String, body: String?) {
        try {
            parseRequest("gattConnect", returnChannel, body, ConnectionRequest.serializer())
                .let { request ->
                    kitContext.requireBluetoothService().connect(request.address)
                    sendResult(returnChannel, EmptyResponse().serialize())
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Mirrors gattConnect: resolves once disconnect() returns, and anything it or parseRequest
     * throws is caught below and turned into a rejection.
     */
    @JavascriptInterface
    fun gattDisconnect(returnChannel: String, body: String?) {
        try {
            parseRequest("gattDisconnect", returnChannel, body, ConnectionRequest.serializer())
                .let { request ->
                    kitContext.requireBluetoothService().disconnect(request.address)
                    sendResult(returnChannel, EmptyResponse().serialize())
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Used only to confirm that the service and characteristic exist: the empty response is sent
     * once both lookups succeed, and a missing UUID is rejected inside withCharacteristic.
     */
    @JavascriptInterface
    fun getCharacteristic(returnChannel: String, body: String?) {
        try {
            parseRequest("getCharacteristic", returnChannel, body, CharacteristicRequest.serializer())
                .let { request ->
                    withCharacteristic(returnChannel, request) {
                        sendResult(returnChannel, EmptyResponse().serialize())
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Same existence check one level deeper; the chain of service, characteristic and descriptor
     * must all resolve before the empty response is sent.
     */
    @JavascriptInterface
    fun getDescriptor(returnChannel: String, body: String?) {
        try {
            parseRequest("getDescriptor", returnChannel, body, DescriptorRequest.serializer())
                .let { request ->
                    withDescriptor(returnChannel, request) {
                        sendResult(returnChannel, EmptyResponse().serialize())
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Resolves once the connection for request.address returns a service for the UUID; a null
     * service or a lookup error is rejected inside withService.
     */
    @JavascriptInterface
    fun getPrimaryService(returnChannel: String, body: String?) {
        try {
            parseRequest("getPrimaryService", returnChannel, body, ServiceRequest.serializer())
                .let { request ->
                    withService(returnChannel, request) {
                        sendResult(returnChannel, EmptyResponse().serialize())
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Reports whatever characteristic.value holds when the lookup callback runs, hex-encoded
     * through HexCodec so it travels as a string in the JSON response.
     */
    @JavascriptInterface
    fun readCharacteristic(returnChannel: String, body: String?) {
        try {
            parseRequest("readCharacteristic", returnChannel, body, CharacteristicRequest.serializer())
                .let { request ->
                    withCharacteristic(returnChannel, request) { characteristic ->
                        sendResult(returnChannel,
                                ValueResponse(HexCodec.toHexString(characteristic.value)).serialize())
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Same pattern as readCharacteristic, applied to descriptor.value.
     */
    @JavascriptInterface
    fun readDescriptor(returnChannel: String, body: String?) {
        try {
            parseRequest("readDescriptor", returnChannel, body, DescriptorRequest.serializer())
                .let { request ->
                    withDescriptor(returnChannel, request) { descriptor ->
                        sendResult(returnChannel,
                                ValueResponse(HexCodec.toHexString(descriptor.value)).serialize())
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * The permission prompt answers asynchronously, so the outer try only covers parsing and the
     * prompt request, not the scan itself.
     */
    @JavascriptInterface
    fun requestDevice(returnChannel: String, body: String?) {
        try {
            parseRequest("requestDevice", returnChannel, body, RequestDeviceRequest.serializer())
                .let { request ->
                    kitContext.requestPermissions { permissionStatus ->
                        if(permissionStatus) {
                            // This try is needed because the permission callback runs outside the
                            // outer try; without it a failure here would leave the promise
                            // unanswered.
                            try {
                                // Checked again here because parseRequest's check ran before the
                                // permission prompt, and scanning only starts after it.
                                kitContext.checkServicesEnabled()
                                // A fresh DeviceChooser per call keeps each request's dialog,
                                // scanDone flag and found set separate, and ties every answer to
                                // this call's returnChannel.
                                BleScanner(kitContext.activity, DeviceChooser(returnChannel, request))
                                    .scan(request)
                            } catch (e: Exception) {
                                sendError(returnChannel, e)
                            }
                        } else {
                            // A denied permission rejects the promise without starting any scan.
                            sendError(returnChannel, Exception("error_permissions_denied"))
                        }
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * The promise is settled only when enableNotifications reports back: a non-null error rejects
     * it, null resolves it with an empty response.
     */
    @JavascriptInterface
    fun startNotifications(returnChannel: String, body: String?) {
        try {
            parseRequest("startNotifications", returnChannel, body, CharacteristicRequest.serializer())
                .let { request ->
                    withCharacteristic(returnChannel, request) { characteristic ->
                        characteristic.enableNotifications { e ->
                            if(e != null) {
                                sendError(returnChannel, e)
                            } else {
                                sendResult(returnChannel, EmptyResponse().serialize())
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Mirrors startNotifications with disableNotifications and the same null-means-success rule.
     */
    @JavascriptInterface
    fun stopNotifications(returnChannel: String, body: String?) {
        try {
            parseRequest("stopNotifications", returnChannel, body, CharacteristicRequest.serializer())
                .let { request ->
                    withCharacteristic(returnChannel, request) { characteristic ->
                        characteristic.disableNotifications { e ->
                            if(e != null) {
                                sendError(returnChannel, e)
                            } else {
                                sendResult(returnChannel, EmptyResponse().serialize())
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * request.hex is turned into bytes by HexCodec before the write; the promise waits for the
     * write callback, where a non-null error rejects it.
     */
    @JavascriptInterface
    fun writeCharacteristic(returnChannel: String, body: String?) {
        try {
            parseRequest("writeCharacteristic", returnChannel, body, CharacteristicWriteRequest.serializer())
                .let { request ->
                    withCharacteristic(returnChannel, request) { characteristic ->
                        characteristic.writeValue(HexCodec.fromHexString(request.hex)) { e ->
                            if (e != null) {
                                sendError(returnChannel, e)
                            } else {
                                sendResult(returnChannel, EmptyResponse().serialize())
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Descriptor counterpart of writeCharacteristic, following the same decode, write and settle
     * order.
     */
    @JavascriptInterface
    fun writeDescriptor(returnChannel: String, body: String?) {
        try {
            parseRequest("writeDescriptor", returnChannel, body, DescriptorWriteRequest.serializer())
                .let { request ->
                    withDescriptor(returnChannel, request) { descriptor ->
                        descriptor.writeValue(HexCodec.fromHexString(request.hex)) { e ->
                            if(e != null) {
                                sendError(returnChannel, e)
                            } else {
                                sendResult(returnChannel, EmptyResponse().serialize())
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * Shared first step of every bridge method: logs the call, checks services, and decodes the
     * JSON body into the type given by serializer, throwing on any failure so the caller's catch
     * rejects the promise.
     */
    private fun <T> parseRequest(func: String,
                                 returnChannel: String,
                                 input: String?,
                                 serializer: KSerializer<T>): T {
        // A null body is logged and thrown rather than decoded, so no method ever proceeds without
        // a request.
        if(input == null) {
            val e = Exception(func + "() called without request body")
            Logger.error("[BluetoothInterface]  Every function must have a request body", e)
            throw e
        }
        Logger.info("[BluetoothInterface] $func($input) with return channel $returnChannel")

        // Runs before decoding, so disabled services are reported even when the body is also
        // malformed.
        kitContext.checkServicesEnabled()

        // Malformed JSON or missing required fields make decodeFromString throw, which reaches the
        // caller's catch as a rejection.
        return Json.decodeFromString(serializer, input)
    }

    /**
     * Receives scan events from BleScanner and turns them into one answer: a match from the
     * scanner or a pick from the dialog resolves the promise, and cancellation or a timed-out
     * automatic selection rejects it.
     */
    inner class DeviceChooser(private val returnChannel: String,
                              private val request: RequestDeviceRequest) : BleScanner.ScanCallbackListener {
        private var scanner: BluetoothLeScanner? = null
        /**
         * Guards against a second resolution: after the first match, later matches are ignored and
         * onScanStopped in automatic mode sends nothing.
         */
        private var scanDone = false
        private val foundDevices = mutableSetOf<ScanResult>()

        /**
         * The dialog reports a picked result through the same onResultMatched path as the scanner;
         * a null result means the user closed the chooser, which rejects the promise.
         */
        private val dialog: BluetoothDialog = BluetoothDialog.newInstance(
            kitContext.activity.getString(R.string.title_bluetooth_picker)) { scanResult ->
                if(scanResult != null) {
                    onResultMatched(scanResult)
                } else {
                    sendError(returnChannel, Exception("User cancelled the requestDevice() chooser."))
                }
            }

        /**
         * Both the scanner and the dialog can call this; the flag check makes only the first
         * caller resolve, with the device's address and name.
         */
        override fun onResultMatched(result: ScanResult) {
            if(scanDone) {
                return
            }
            scanDone = true
            sendResult(returnChannel,
                RequestDeviceResponse(result.device.address, result.device.name).serialize())
        }

        /**
         * Every result is recorded in foundDevices, but the dialog only receives it when
         * magicSelect is null or empty, one single-element set per call.
         */
        override fun onResultFound(result: ScanResult) {
            foundDevices.add(result)
            if (request.magicSelect.isNullOrEmpty()) {
                dialog.updateDevices(setOf(result))
            }
        }

        /**
         * In automatic mode, a scan that stops before any match rejects the promise with a timeout
         * message; in chooser mode it only hides the progress indicator and leaves the dialog open
         * for a pick.
         */
        override fun onScanStopped(scanner: BluetoothLeScanner?) {
            if (!request.magicSelect.isNullOrEmpty()) {
                if (scanDone) {
                    return
                }

                if (foundDevices.isEmpty()) {
                    sendError(returnChannel, Exception("automatic device selection timed out"))
                    return
                }

                sendError(returnChannel, Exception("automatic device selection timed out"))
            } else {
                dialog.hideProgress()
            }
        }

        /**
         * Stores the scanner from BleScanner; in automatic mode no dialog is shown and the answer
         * comes from onResultMatched or onScanStopped.
         */
        override fun onScanStarted(scanner: BluetoothLeScanner?) {
            this.scanner = scanner
            // The chooser dialog is only shown when no automatic selection is requested
            if (request.magicSelect.isNullOrEmpty()) {
                dialog.show(kitContext.activity.supportFragmentManager, "BluetoothDialog")
                dialog.showProgress()
            }
        }
    }

    /**
     * Adds the characteristic step on top of withService; callback runs only when both the service
     * and the characteristic are found, and every miss is sent as a rejection instead.
     */
    private fun withCharacteristic(returnChannel: String,
                                   request: CharacteristicTarget,
                                   callback: (characteristic: RemoteCharacteristic) -> Unit) {
        withService(returnChannel, request) { service ->
            service.getCharacteristic(UUID.fromString(request.characteristicUUID)).let { characteristic ->
                if(characteristic == null) {
                    sendError(returnChannel, Exception("Invalid Characteristic UUID"))
                    // Leaves only the let block, so a null characteristic is reported once and
                    // callback is never invoked with it.
                    return@let
                }
                callback.invoke(characteristic)
            }
        }
    }

    /**
     * Same layering one level further: callback receives the descriptor only after service,
     * characteristic and descriptor all resolve.
     */
    private fun withDescriptor(returnChannel: String,
                               request: DescriptorTarget,
                               callback: (descriptor: Descriptor) -> Unit) {
        withCharacteristic(returnChannel, request) { characteristic ->
            characteristic.getDescriptor(UUID.fromString(request.descriptorUUID)).let { descriptor ->
                if(descriptor == null) {
                    sendError(returnChannel, Exception("Invalid Descriptor UUID"))
                    return@let
                }
                callback.invoke(descriptor)
            }
        }
    }

    /**
     * Root of the lookup chain: fetches the connection for request.address, asks it for the
     * service, and passes a non-null service to callback.
     */
    private fun withService(returnChannel: String,
                            request: ServiceTarget,
                            callback: (service: GattService) -> Unit) {
        try {
            // The catch below covers getConnection and the getService call itself, while errors
            // reported to the getService callback are rejected inside it.
            kitContext.requireBluetoothService().getConnection(request.address).let { gattServer ->
                gattServer.getService(UUID.fromString(request.serviceUUID)) { service, e ->
                    if(e != null) {
                        sendError(returnChannel, e)
                        return@getService
                    }

                    if(service == null) {
                        sendError(returnChannel, Exception("Invalid Service UUID"))
                        return@getService
                    }

                    callback.invoke(service)
                }
            }
        } catch (e: Exception) {
            sendError(returnChannel, e)
        }
    }

    /**
     * All rejections pass through here, keyed by returnChannel so the web side can match them to
     * the pending promise.
     */
    private fun sendError(returnChannel: String, e: Exception) {
        kitContext.linkWebClient.rejectPromise(returnChannel, e)
    }

    /**
     * result is an already serialized JSON string, as produced by the response classes'
     * serialize().
     */
    private fun sendResult(returnChannel: String, result: String) {
        kitContext.linkWebClient.resolvePromise(returnChannel, result)
    }
}
