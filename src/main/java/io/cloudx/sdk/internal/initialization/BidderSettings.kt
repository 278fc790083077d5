package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.BidderHotView
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS
import io.cloudx.sdk.internal.config.DEFAULT_TOKEN_MAX_AGE_MS
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.config.hotView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Per-network bidder settings carried as a coroutine context element.
 */
class BidderSettings(private val bidders: Map<AdNetwork, BidderHotView>) : AbstractCoroutineContextElement(Key) {

    /** Whether [network] is configured at all. */
    fun isConfigured(network: AdNetwork): Boolean = network in bidders

    /** Where in init [network]'s token read is performed. Defaults to [TokenStrategy.AFTER_INIT] when unset. */
    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    /** Per-call token-read budget for [network], in ms. Defaults to 1000 ms when unset. */
    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidders[network]?.bidRequestExtrasTimeoutMs ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS

    /** Max age of an archived bid-request token for [network], in ms. Defaults to 5 min when unset. */
    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidders[network]?.tokenMaxAgeMs ?: DEFAULT_TOKEN_MAX_AGE_MS

    /**
     * Two elements built from equal bidder maps compare equal.
     */
    override fun equals(other: Any?): Boolean = other is BidderSettings && other.bidders == bidders
    override fun hashCode(): Int = bidders.hashCode()

    /**
     * The companion is the key, so coroutineContext[BidderSettings] finds this element. Adding
     * another BidderSettings to a context replaces the existing one.
     */
    companion object Key : CoroutineContext.Key<BidderSettings> {
        /**
         * Builds the settings element from [config]'s bidders, mapping each to its hot view.
         */
        fun from(config: Config): BidderSettings =
            BidderSettings(config.bidders.mapValues { (_, bidder) -> bidder.hotView() })
    }
}
