/*
 * A loaded adapter ad together with the bid it won, plus optional load telemetry.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

internal data class LoadedAd(
    val wrapper: AdWrapper,
    val bid: Bid,
    val telemetry: LoadTelemetry? = null,
)
