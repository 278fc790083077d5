package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Reads per-bidder settings directly off [store]'s current config snapshot, falling back to defaults
 * for networks without a bidder entry.
 */
class BidderConfigReader(private val store: ConfigStore) {

    /**
     * This reads store.current on every call, so consecutive getters may see different config
     * snapshots.
     */
    private fun bidder(network: AdNetwork): Config.Bidder? = store.current.config.bidders[network]

    /** Max age of an archived bid-request token for [network], in ms (default 5 min). */
    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidder(network)?.tokenMaxAgeMs ?: DEFAULT_TOKEN_MAX_AGE_MS

    /** Per-call token-read budget for [network], in ms (default 1000 ms). */
    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidder(network)?.bidRequestExtrasTimeoutMs ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS

    /** Where in init [network]'s token read is performed. */
    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidder(network)?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    /** Whether [network] is configured at all. */
    fun isConfigured(network: AdNetwork): Boolean = bidder(network) != null

    private companion object {
        /**
         * 5 * 60_000 = 300_000 ms, the same default BidderSettings uses.
         */
        const val DEFAULT_TOKEN_MAX_AGE_MS = 5 * 60_000L
    }
}
