/*
 * Reads the monotonic clock, which keeps counting through deep sleep.
 */
package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

internal class TimeProviderService {
    /** Milliseconds since boot, including deep sleep. */
    fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
