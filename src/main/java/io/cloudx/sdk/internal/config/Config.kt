/*
 * Holds the SDK configuration as immutable data classes with defaults, and derives per-ad-unit
 * decisions from it. The extension functions combine an ad unit's own settings with account-level
 * endpoint URLs or device limits. A feature turns on only when the unit enables it and its
 * endpoint URL is non-blank.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Token defaults feed Config.Bidder and Config's prefetch and refill flags; 300_000 ms is five
 * minutes.
 */
internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false
internal const val DEFAULT_TOKEN_REFILL_ENABLED = false
internal const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS = 1000L
/**
 * Last fallback of resolveMaxConcurrentLoads.
 */
internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2
internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30000

/**
 * Both conditions must hold, so postBidEnabled true with sdkAdRevenueEndpointUrl null or "   "
 * gives false.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

/**
 * Takes the first positive limit: the unit's own, then the device-wide one, then 2. Unit 0 with
 * device 3 gives 3, unit 5 with device 3 gives 5, and zero or negative in both gives 2.
 */
internal fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int = when {
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}

/**
 * Same pattern as post-bid, gated on arbiterEndpointUrl.
 */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

/**
 * The SDK's configuration, as the init endpoint sends it.
 */
data class Config(
    val accountId: String? = null,
    val accountName: String? = null,
    val country: String? = null,
    val configPayload: String? = null,
    val auctionEndpointUrl: String? = null,
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long = 0,
    val neftaInitUrl: String? = null,
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkOrchestrationStartEndpointUrl: String? = null,
    val sdkMediatorAttemptEndpointUrl: String? = null,
    val sdkOrchestratorSelectionEndpointUrl: String? = null,
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val sdkGamAuctionResultEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,
    val bidders: Map<AdNetwork, Bidder> = emptyMap(),
    val mediators: List<String> = emptyList(),
    val adUnits: List<AdUnit> = emptyList(),
    val metrics: String? = null,
    val deviceConfig: DeviceConfig = DeviceConfig(),
    val remoteLogConfig: String? = null,
    val telemetryMetricsConfig: String? = null,
    val telemetryEventsConfig: String? = null,
    val telemetryLogsConfig: String? = null,
    val adCacheConfig: String? = null,
    val tokenPrefetchEnabled: Boolean = DEFAULT_TOKEN_PREFETCH_ENABLED,
    val tokenRefillEnabled: Boolean = DEFAULT_TOKEN_REFILL_ENABLED,
    val inSessionConfigApplyEnabled: Boolean = false,
    val serverTimeMs: Long = 0,
    val rawJson: String? = null,
    val configRevision: Int = 0,
) {
    // A maxConcurrentLoads of zero defers to deviceConfig or the default.
    data class AdUnit(
        val postBidEnabled: Boolean = false,
        val maxConcurrentLoads: Int = 0,
        val arbiterEnabled: Boolean = false,
    )

    // ConfigFieldPolicy treats initData as restart-only and every other field as live, through
    // hotView.
    data class Bidder(
        val initData: Bundle = Bundle(),
        val softInitTimeoutMs: Long? = null,
        val bidRequestExtrasTimeoutMs: Long = DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS,
        val probeHosts: List<String>? = null,
        val tokenStrategy: TokenStrategy = DEFAULT_TOKEN_STRATEGY,
        val tokenMaxAgeMs: Long = DEFAULT_TOKEN_MAX_AGE_MS,
        val connectorRevenueEnabled: Boolean = false,
    )

    // ConfigFieldPolicy treats test and debug as restart-only, while maxConcurrentLoadsPerAdUnit
    // is compared live.
    data class DeviceConfig(
        val test: Int = 0,
        val debug: Boolean = false,
        val maxConcurrentLoadsPerAdUnit: Int = 0,
    )
}
