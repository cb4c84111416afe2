package io.enode.link.util

import android.util.Log

/**
 * Logs onto android.util.Log under one tag.
 */
object Logger {
    private const val TAG = "LinkKit"

    fun d(message: String) = Log.d(TAG, message)

    fun info(message: String) = Log.i(TAG, message)

    fun warn(message: String) = Log.w(TAG, message)

    fun e(message: String) = Log.e(TAG, message)

    fun error(message: String, e: Throwable) = Log.e(TAG, message, e)

    /** A failure that should never happen. */
    fun f(message: String) = Log.wtf(TAG, message)
}
