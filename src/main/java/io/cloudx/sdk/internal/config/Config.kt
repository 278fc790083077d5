package io.cloudx.sdk.internal.config

internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false
internal const val DEFAULT_TOKEN_REFILL_ENABLED = false
internal const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS = 1000L
internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2
internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30000

/**
 * A null or blank revenue endpoint turns post-bid off whatever the ad unit flag says.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

/**
 * Zero or negative means unset: for example ad unit 0 with device 3 gives 3, and both 0 gives 2.
 */
internal fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int = when {
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}

internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()
