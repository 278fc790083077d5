/*
 * An adapter's app-open ad as the manager sees it: the CloudXAd it reports, an event callback set
 * while it shows, and show itself. The manager clears the callback before destroying the ad.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.AdWrapper

/** An ad network adapter's app-open ad. */
internal interface AppOpenWrapper : AdWrapper {
    val ad: CloudXAd

    /** Receives the events of the ad while it shows. */
    var listener: ((AppOpenWrapperEvent) -> Unit)?

    fun show(activity: Activity, placement: String?, customData: String?)
}
