/*
 * Keeps a count that rises by one each time the number of started activities falls to zero.
 * Callers take mark() when work begins and later pass it to wentToBackgroundSince, as
 * CXAdLoader.notifyWinner does for load telemetry.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts how often the app has gone to the background (its last started activity stopped), as
 * learnt from the activity lifecycle of the application it is installed on.
 */
internal object AppBackgroundLatch {
    /**
     * Atomic, so mark() and wentToBackgroundSince may read it from any thread.
     */
    private val backgroundCount = AtomicInteger()
    private var startedActivities = 0

    fun install(application: Application) {
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            // Example: two started activities stop one by one; 2 to 1 adds nothing and 1 to 0 adds
            // one. When the app switches activities, the new one starts before the old one stops,
            // so the count stays above zero.
            override fun onActivityStopped(activity: Activity) {
                // Clamped so the count never goes below zero.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                if (startedActivities == 0) backgroundCount.incrementAndGet()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** A snapshot to hand to [wentToBackgroundSince] later. */
    fun mark(): Int = backgroundCount.get()

    /**
     * Any change of the count since the mark counts, e.g. a mark of 4 and a count of 5 give true.
     */
    fun wentToBackgroundSince(mark: Int): Boolean = backgroundCount.get() != mark
}
