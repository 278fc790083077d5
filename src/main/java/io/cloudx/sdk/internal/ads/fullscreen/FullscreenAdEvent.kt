package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class FullscreenAdEvent {
    abstract val ad: CloudXAd

    data class Show(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Click(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Hide(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Impression(override val ad: CloudXAd) : FullscreenAdEvent()
    data class RevenuePaid(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent()
}
