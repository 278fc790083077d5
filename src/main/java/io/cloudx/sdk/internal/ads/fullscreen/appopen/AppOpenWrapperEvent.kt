package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/** What an app-open adapter reports while its ad shows. */
internal sealed class AppOpenWrapperEvent {
    abstract val ad: CloudXAd

    data class Show(override val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Click(override val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Hide(override val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Impression(override val ad: CloudXAd) : AppOpenWrapperEvent()
    data class RevenuePaid(override val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent()
}
