/*
 * The events a fullscreen ad reports to its manager, each naming the ad; Error also carries the
 * cause. mapAdEvent turns adapter events into these, and onEvent maps each one to a single
 * listener callback.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class FullscreenAdEvent {
    data class Show(val ad: CloudXAd) : FullscreenAdEvent()
    data class Click(val ad: CloudXAd) : FullscreenAdEvent()
    data class Hide(val ad: CloudXAd) : FullscreenAdEvent()
    data class Impression(val ad: CloudXAd) : FullscreenAdEvent()
    data class RevenuePaid(val ad: CloudXAd) : FullscreenAdEvent()
    data class Error(val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent()
}
