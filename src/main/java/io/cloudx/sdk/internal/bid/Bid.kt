package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/** One bid of an auction; its notice URLs are called when it wins or loses. */
internal data class Bid(
    val adNetwork: AdNetwork,
    val rank: Int,
    val price: Double,
    val winNoticeUrl: String? = null,
    val lossNoticeUrl: String? = null,
)
