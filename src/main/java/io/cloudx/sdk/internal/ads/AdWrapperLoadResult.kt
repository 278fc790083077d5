package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError

/** A load succeeded when [error] is null; [networkRequestStarted] tells whether the network was asked. */
internal data class AdWrapperLoadResult(
    val error: CloudXError?,
    val networkRequestStarted: Boolean,
)
