package io.cloudx.sdk.internal.ads.coordinator

/** How an ad unit preloads; carried to the ad managers. */
internal data class PreloadConfig(
    val enabled: Boolean,
    val reloadAfterShow: Boolean,
    val maxPreloadedAds: Int,
    val reloadOnFailure: Boolean,
)
