package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.util.CXResult

/** One bid's load, with the time spent waiting for its network's init first. */
internal data class AdapterLoadAttempt(
    val result: CXResult<LoadedAd>,
    val gateWaitMs: Long,
    val networkRequestStarted: Boolean,
)
