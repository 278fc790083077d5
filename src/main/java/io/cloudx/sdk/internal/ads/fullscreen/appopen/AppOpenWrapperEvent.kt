/*
 * The events an app-open adapter reports while its ad shows, one class per kind, each with the
 * matching CloudXAd; Error adds the error. FullscreenAdManager maps them to FullscreenAdEvent
 * through mapAdEvent.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/** What an app-open adapter reports while its ad shows. */
internal sealed class AppOpenWrapperEvent {
    data class Show(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Click(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Hide(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Impression(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Error(val ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent()
}
