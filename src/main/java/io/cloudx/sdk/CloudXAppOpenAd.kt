/*
 * The app-facing contract of an app-open ad unit: listeners, optional extras, then load, a
 * readiness check, show with an optional placement and custom data, and destroy.
 */
package io.cloudx.sdk

import android.app.Activity

/** An app-open ad unit: load it, then show it when the app comes to the foreground. */
interface CloudXAppOpenAd {
    var listener: CloudXAppOpenListener?
    var revenueListener: CloudXAdRevenueListener?

    fun isAdReady(): Boolean

    /** Sent with every later bid request of this ad unit. */
    fun setExtraParameter(key: String, value: Any?)
    fun load()
    fun show(activity: Activity, placement: String? = null, customData: String? = null)
    fun destroy()
}
