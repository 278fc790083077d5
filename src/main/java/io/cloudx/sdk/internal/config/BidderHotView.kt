package io.cloudx.sdk.internal.config

/**
 * The bidder fields that may change in session; see [hotView].
 */
data class BidderHotView(
    val softInitTimeoutMs: Long?,
    val bidRequestExtrasTimeoutMs: Long,
    val probeHosts: List<String>?,
    val tokenStrategy: TokenStrategy,
    val tokenMaxAgeMs: Long,
    val connectorRevenueEnabled: Boolean,
)
