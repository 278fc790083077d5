/*
 * Thin wrapper over android.util.Log at info, warning and error levels, with every line under one
 * tag; e can also carry a throwable.
 */
package io.cloudx.sdk

import android.util.Log

/**
 * Writes the SDK's log lines to android.util.Log under [tag].
 */
class CloudXLogger(private val tag: String) {
    fun i(message: String) {
        Log.i(tag, message)
    }

    fun w(message: String) {
        Log.w(tag, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
