package app.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.HandlerThread
import io.enode.link.ble.queue.WriteDescriptorJob
import io.enode.link.util.HexCodec
import io.enode.link.util.Logger
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Represents a remote GATT descriptor object on a device. Provides a simple background queue
 * to ensure that writing is thread safe
 *
 * @property gatt the Bluetooth GATT server to perform write operations through
 * @property descriptor the Android descriptor class to write values to and read values from
 */
class RemoteDescriptor(
        private val gatt: BluetoothGatt,
        private val descriptor: BluetoothGattDescriptor
) : Descriptor {
    /**
     * Set inside the synchronized block and cleared on the handler thread once a job ends, so only
     * one job runs at a time.
     */
    @Volatile private var jobRunning = false
    /**
     * The job whose write was issued and waits for onDescriptorWrite to report its status.
     */
    private var pendingJob: WriteDescriptorJob? = null
    private val queue = ConcurrentLinkedQueue<WriteDescriptorJob>()

    override val value: ByteArray
        get() = descriptor.value ?: ByteArray(0)

    override fun writeValue(data: ByteArray, callback: (Exception?) -> Unit) {
        // Each new job gets 10 setValue retries and 10 writeDescriptor retries.
        queue.add(WriteDescriptorJob(callback, data, 10, 10))
        processQueue()
    }

    /**
     * Processes the next write job of this descriptor's queue. If a job is already running,
     * nothing is done; otherwise the queue lock is set while the job runs.
     *
     * If the job finishes or fails, the queue lock is reset.
     */
    @Synchronized private fun processQueue() {
        // If a job is already running, do nothing and wait for it to finish
        if (jobRunning) {
            Logger.info(
                    "[BluetoothRemoteGATTDescriptor]  Skipping queue check because a job is " +
                            "currently in progress"
            )
            return
        }

        val job = queue.poll()
        if (job == null) {
            jobRunning = false // Set to false in case for some reason it wasn't set before
            return
        }

        synchronized(this) {
            jobRunning = true
            handler.post {
                // A failed setValue releases the lock; the callback receives the error only when
                // no retries remain.
                if (!descriptor.setValue(job.data)) {
                    jobRunning = false
                    val setError = Exception("Descriptor.setValue() failed")
                    Logger.error(
                        "[BluetoothRemoteGATTDescriptor]  Failed to set value on descriptor",
                        setError
                    )
                    if (!retryJob(job)) {
                        job.callback(setError)
                    }
                } else {
                    try {
                        if (!gatt.writeDescriptor(descriptor)) {
                            jobRunning = false // Loop will run again
                            val writeError = Exception("gatt.writeDescriptor() failed")
                            Logger.error(
                                "[BluetoothRemoteGATTDescriptor]  Failed to write data to " +
                                        "descriptor",
                                writeError
                            )
                            if (!retryJob(job, write = true)) {
                                job.callback(writeError)
                            }
                            handler.post { processQueue() }
                        } else {
                            Logger.info(
                                "[BluetoothRemoteGATTDescriptor]  Writing to descriptor " +
                                        "${descriptor.uuid} on characteristic " +
                                        "${descriptor.characteristic.uuid}: " +
                                        HexCodec.toHexString(job.data)
                            )
                            // The job stays active until onDescriptorWrite reports the write's
                            // status, which answers the callback and starts the next job.
                            pendingJob = job
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown here are not retried and go straight to the callback.
                        jobRunning = false
                        Logger.error(
                            "[BluetoothRemoteGATTDescriptor]  Exception occurred while " +
                                    "write data to descriptor",
                            e
                        )
                        job.callback(e)
                        handler.post { processQueue() }
                    }
                }
            }
        }
    }

    override fun onDescriptorWrite(status: Int) {
        // Posted so the job's callback and queue processing run on the handler thread.
        handler.post {
            pendingJob?.let { job ->
                pendingJob = null
                jobRunning = false
                job.callback(if (status == BluetoothGatt.GATT_SUCCESS) null else Exception("Write failed with status code $status"))
            }
            processQueue()
        }
    }

    /**
     * Attempts to retry a write job
     *
     * @param job The job to retry
     * @param write whether or not the error occurred on write
     * @return whether the job was queued again
     */
    private fun retryJob(job: WriteDescriptorJob, write: Boolean = false): Boolean {
        // A setValue failure re-queues the job after 100 ms with one fewer value attempt and write
        // attempts reset to 10, and a write failure does the reverse. A job starting at 10/10 that
        // keeps failing setValue is tried 11 times before its callback gets the error.
        if (!write && job.valueAttempts > 0) {
            handler.postDelayed({
                queue.add(
                    WriteDescriptorJob(
                        job.callback,
                        job.data,
                        valueAttempts = job.valueAttempts - 1,
                        writeAttempts = 10
                    )
                )
                processQueue()
            }, 100)
            return true
        } else if (write && job.writeAttempts > 0) {
            handler.postDelayed({
                queue.add(
                    WriteDescriptorJob(
                        job.callback,
                        job.data,
                        valueAttempts = 10,
                        writeAttempts = job.writeAttempts - 1
                    )
                )
                processQueue()
            }, 100)
            return true
        }

        // False tells the caller to deliver the error itself.
        return false
    }

    companion object {
        /**
         * Shared by every descriptor and created on first use, so the thread starts only once a
         * write is queued and no descriptor starts one of its own; every setValue and
         * writeDescriptor call runs on this one thread in post order.
         */
        private val handler by lazy {
            val handlerThread = HandlerThread("${RemoteDescriptor::class.java.name}_Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }
    }
}
