package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/** The bids of one bid request, best first, and the time the loader may spend on them. */
internal data class Auction(
    val bids: List<Bid>,
    val loadBudgetMs: Long,
)
