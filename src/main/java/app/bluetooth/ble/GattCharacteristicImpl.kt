/*
 * Adapts one Android GATT characteristic to RemoteCharacteristic: it reads the value, writes
 * values, turns notifications on or off and hands out wrapped descriptors. writeValue queues a
 * job, and processWriteQueue starts it only when no write is running. startWrite sets the value
 * and issues the write on the handler thread. When onCharacteristicWrite is called,
 * onWriteCompleted answers the pending job and pulls the next one. If setValue or
 * writeCharacteristic returns false, the job is retried by requeueing a copy with one fewer
 * attempt after 100 ms. The writing flag and pendingJob carry the state between these steps.
 */
package app.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread
import io.enode.link.ble.queue.WriteCharacteristicJob
import io.enode.link.util.HexCodec
import io.enode.link.util.Logger
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Wraps one characteristic. Writes go through a queue so one job runs at a time, and GATT calls
 * for writes and notifications run on a handler thread that every characteristic shares.
 */
class GattCharacteristicImpl(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic
): BluetoothGattCallback(), RemoteCharacteristic {

    /**
     * Null until the first descriptor lookup; after that it holds the wrappers built by
     * getDescriptorMap.
     */
    private var descriptorMap: HashMap<UUID, Descriptor>? = null

    /**
     * Concurrent so writeValue and the retry tasks can add from any thread while processWriteQueue
     * polls under the instance lock.
     */
    private val writeQueue = ConcurrentLinkedQueue<WriteCharacteristicJob>()
    /**
     * Volatile because it is changed on the handler thread and read in processWriteQueue on the
     * caller's thread. It stays true from startWrite until the job fails or its write completes,
     * and while it is true no other job starts.
     */
    @Volatile private var writing = false
    /**
     * The job whose write was issued and waits for onCharacteristicWrite to report its status.
     */
    private var pendingJob: WriteCharacteristicJob? = null

    private fun getHandler() = handler.value

    /**
     * When the cache exists the let returns it; otherwise the elvis branch only logs and the code
     * below builds the map.
     */
    private fun getDescriptorMap(): HashMap<UUID, Descriptor> {
        descriptorMap?.let {
            return it
        } ?: Logger.info("[BluetoothRemoteGATTCharacteristic]  Mapping descriptors since cache did not exist")

        val map = HashMap<UUID, Descriptor>()

        // Each descriptor is wrapped once in a RemoteDescriptor keyed by its UUID, so later
        // lookups return the same wrapper.
        characteristic.descriptors.forEach { descriptor ->
            map[descriptor.uuid] = RemoteDescriptor(gatt, descriptor)
        }

        descriptorMap = map

        return map
    }

    /**
     * A job must be placed here only after it has been determined that there are no other
     * pending write operations remaining in the queue.
     */
    private fun startWrite(job: WriteCharacteristicJob) {
        // writing is set before the block is posted, so a processWriteQueue call that arrives
        // before the block runs does not start a second job.
        synchronized(this) {
            writing = true

            getHandler().post {
                // A failed setValue is retried by requeueForValueRetry while valueAttempts is
                // above 0; when no attempts are left, the callback gets WRITE_TIMED_OUT.
                if(!characteristic.setValue(job.data)) {

                    writing = false

                    val exception = Exception("characteristic.setValue() failed")
                    Logger.error("[BluetoothRemoteGATTCharacteristic]  Could not set value of characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)

                    if(retryWrite(job, write = false)) return@post

                    job.callback(Exception("WRITE_TIMED_OUT"))

                    return@post
                }

                try {
                    // A false return means the write request was not issued; the retry copy keeps
                    // one fewer write attempt and resets its value attempts to 10.
                    if(!gatt.writeCharacteristic(characteristic)) {

                        writing = false

                        val exception = Exception("characteristic.writeCharacteristic() failed")
                        Logger.error("[BluetoothRemoteGATTCharacteristic]  Could not write to characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", exception)

                        if(retryWrite(job, write = true)) return@post

                        job.callback(Exception("WRITE_TIMED_OUT"))
                        processWriteQueue()

                        return@post
                    }

                    Logger.info("[BluetoothRemoteGATTCharacteristic]  Writing to characteristic ${characteristic.uuid} on service ${characteristic.service.uuid}: ${HexCodec.toHexString(job.data)}")

                    // The job stays active until onCharacteristicWrite reports the write's status,
                    // which answers the callback and starts the next job.
                    pendingJob = job
                }catch (e: Exception) {
                    // An exception from the GATT call ends the job with that same exception
                    // instead of a retry, and the queue moves on to the next job.
                    writing = false
                    Logger.error("[BluetoothRemoteGATTCharacteristic]  Could not write to characteristic uuid ${characteristic.uuid} on service ${characteristic.service.uuid}", e)
                    job.callback(e)
                    processWriteQueue()
                }
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Logger.info("[BluetoothRemoteGATTCharacteristic] Queueing async onCharacteristicWrite handler for ${characteristic.uuid}")
        // Posted so the job's callback and queue processing run on the handler thread.
        getHandler().post {
            // The status is passed on, so the job's callback gets null for GATT_SUCCESS and an
            // exception naming the status code otherwise.
            onWriteCompleted(status, characteristic, this)
        }
    }

    /**
     * Gives an empty array rather than null when the characteristic holds no value yet.
     */
    override val value: ByteArray get() = this.characteristic.value ?: ByteArray(0)

    /** Disables notifications on the characteristic. */
    override fun disableNotifications(callback: (Exception?) -> Unit) {
        // Only the local notification switch is turned off; no descriptor is written, and the
        // callback runs on the caller's thread.
        if(!this.gatt.setCharacteristicNotification(this.characteristic, false)) {
            Logger.warn("[BluetoothRemoteGATTCharacteristic]  Failed to disable notifications on characteristic ${characteristic.uuid}")
            callback(Exception("gatt.setCharacteristicNotification() failed"))
            return
        }

        callback(null)
    }

    override fun enableNotifications(callback: (Exception?) -> Unit) {
        val properties = characteristic.properties

        // Masks the properties bit field, e.g. properties with both the NOTIFY and INDICATE bits
        // set make both flags true.
        val supportsNotifications = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val supportsIndicate = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

        if(!supportsNotifications && !supportsIndicate) {
            Logger.warn("[BluetoothRemoteGATTCharacteristic]  Notifications are not supported on characteristic ${characteristic.uuid}")
            callback(Exception("Characteristic does not support Indicate or Notify"))
            return
        }

        // The capability check above answers on the caller's thread, while every outcome from here
        // on is answered on the handler thread.
        getHandler().post {
            if (!this.gatt.setCharacteristicNotification(this.characteristic, true)) {
                val exception = Exception("gatt.setCharacteristicNotification() failed")
                Logger.error("[BluetoothRemoteGATTCharacteristic]  Failed to enable notifications on characteristic ${characteristic.uuid}", exception)
                callback(exception)
                return@post
            }

            // Handle indicate
            synchronized(this) {
                // When both properties are set, only notifications are enabled: both would write
                // the same descriptor, and callback must run once.
                if (supportsIndicate && !supportsNotifications) {
                    // Writes ENABLE_INDICATION_VALUE to the client configuration descriptor and
                    // answers callback from the descriptor write's own callback.
                    getDescriptorMap()[CLIENT_CONFIG_UUID]?.let { descriptor ->
                        descriptor.writeValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) { exception ->
                            if(exception != null) {
                                callback(exception)
                            }else {
                                Logger.info("[BluetoothRemoteGATTCharacteristic]  Indicate enabled successfully")
                                callback(null)
                            }
                        }
                    } ?: run {
                        val exception = Exception("Descriptor not found")
                        Logger.warn("[BluetoothRemoteGATTCharacteristic]  Characteristic ${characteristic.uuid} indicated that it supports indicate but descriptor not found")
                        callback(exception)
                        return@post
                    }
                }
            }

            // Handle notify
            synchronized(this) {
                // Reached for characteristics that support notify, with or without indicate; an
                // indicate-only characteristic already wrote its descriptor above and skips this.
                if (supportsNotifications) {
                    getDescriptorMap()[CLIENT_CONFIG_UUID]?.let { descriptor ->
                        descriptor.writeValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) { exception ->
                            if(exception != null) {
                                callback(exception)
                            }else {
                                Logger.info("[BluetoothRemoteGATTCharacteristic]  Notify enabled successfully")
                                callback(null)
                            }
                        }
                    } ?: run {
                        val exception = Exception("Descriptor not found")
                        Logger.warn("[BluetoothRemoteGATTCharacteristic]  Characteristic ${characteristic.uuid} indicated that it supports notify but descriptor not found")
                        callback(exception)
                        return@post
                    }
                }
            }
        }
    }

    /**
     * If the characteristic cannot be written to after attempting the maximum number of retries, a
     * timeout error is passed to the callback.
     *
     * A job must not be started unless there are no other pending write operations.
     */
    override fun writeValue(value: ByteArray, callback: (Exception?) -> Unit) {
        // Each job starts with 10 value retries and 10 write retries, and a retry copy goes to the
        // tail of the queue, behind any jobs added in the meantime.
        writeQueue.add(WriteCharacteristicJob(
            callback,
            value,
            valueAttempts = 10,
            writeAttempts = 10
        ))
        // If a write is running this returns at once, and the running write's completion pulls
        // this job later.
        processWriteQueue()
    }

    override fun getDescriptor(descriptorUUID: UUID): Descriptor? = getDescriptorMap()[descriptorUUID]

    /**
     * Synchronized on the instance, the same lock that startWrite takes, so checking the flag,
     * polling and starting a job happen as one step.
     */
    @Synchronized private fun processWriteQueue() {
        if(writing) {
            Logger.info("[BluetoothRemoteGATTCharacteristic]  Skipping queue check because a job is currently in progress")
            return
        }
        Logger.info("[BluetoothRemoteGATTCharacteristic]  Checking operations queue for pending write operations")

        val job = writeQueue.poll()

        if(job == null) {
            writing = false
            return
        }else {
            startWrite(job)
        }
    }

    /**
     * Returns true when a retry copy has been scheduled to join the queue after 100 ms; write
     * chooses the counter: false for a setValue failure, true for a writeCharacteristic failure.
     */
    private fun retryWrite(job: WriteCharacteristicJob, write: Boolean): Boolean {
        return if(!write && job.valueAttempts > 0) {
            getHandler().postDelayed(
                { requeueForValueRetry(this, job) },
                100
            )
            true
        } else if(write && job.writeAttempts > 0) {
            getHandler().postDelayed(
                { requeueForWriteRetry(this, job) },
                100
            )
            true
        } else {
            false
        }
    }

    companion object {

        /**
         * Started on first use and kept for the process, so the characteristics made on every
         * connection and discovery start no threads of their own.
         */
        private val handler = lazy {
            HandlerThread("${GattCharacteristicImpl::class.java.name}_Thread")
                .apply { start() }
                .run { Handler(looper) }
        }

        /**
         * Looked up in the descriptor map to write ENABLE_INDICATION_VALUE or
         * ENABLE_NOTIFICATION_VALUE.
         */
        private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Takes the instance as a parameter and is called only from the block posted by
         * onCharacteristicWrite, so it runs on the handler thread.
         */
        private fun onWriteCompleted(
            status: Int,
            characteristic: BluetoothGattCharacteristic,
            instance: GattCharacteristicImpl
        ) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Logger.info("[BluetoothRemoteGATTCharacteristic]  Successfully wrote to characteristic ${characteristic.uuid}")
            }else {
                Logger.warn("[BluetoothRemoteGATTCharacteristic]  Failed to write to characteristic ${characteristic.uuid}, status code $status")
            }
            // With no pending job nothing is answered, but the queue is still checked so that
            // waiting jobs can start.
            instance.pendingJob?.let { job ->
                instance.pendingJob = null
                instance.writing = false
                // A status other than GATT_SUCCESS reaches the callback as an exception; it is not
                // retried.
                job.callback(if(status == BluetoothGatt.GATT_SUCCESS) null else Exception("Write failed with status code $status"))
            }
            instance.processWriteQueue()
        }

        private fun requeueForValueRetry(
            instance: GattCharacteristicImpl,
            job: WriteCharacteristicJob
        ) {
            // The copy has one fewer value attempt and writeAttempts reset to 10; starting from
            // 10, the counts go 10, 9 … 0, and a failure at 0 gives WRITE_TIMED_OUT after 11
            // setValue calls in total.
            instance.writeQueue.add(
                WriteCharacteristicJob(
                    job.callback,
                    job.data,
                    valueAttempts = job.valueAttempts - 1,
                    writeAttempts = 10
                )
            )
            instance.processWriteQueue()
        }

        private fun requeueForWriteRetry(
            instance: GattCharacteristicImpl,
            job: WriteCharacteristicJob
        ) {
            // Mirrors the value retry: writeAttempts drops by one and valueAttempts resets to 10,
            // so a job gets up to 11 writeCharacteristic calls before WRITE_TIMED_OUT.
            instance.writeQueue.add(
                WriteCharacteristicJob(
                    job.callback,
                    job.data,
                    valueAttempts = 10,
                    writeAttempts = job.writeAttempts - 1
                )
            )
            instance.processWriteQueue()
        }

    }
}
