package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector

/**
 * Holds the bid-request extras collector and the providers it collects from, as two volatile slots.
 */
internal class BidTokenWiringSeam {

    /** The bid-request extras collector, or null until one is set. */
    @Volatile
    var collector: AdapterBidRequestExtrasCollector? = null

    /** The bid-request extras providers, keyed by network. */
    @Volatile
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()
}
