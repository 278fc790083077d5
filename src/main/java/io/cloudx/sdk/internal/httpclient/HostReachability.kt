package io.cloudx.sdk.internal.httpclient

/**
 * What one probe learnt of [host] from the system resolver and from upstream.
 */
internal data class HostReachability(
    val host: String,
    val systemOutcome: ResolveOutcome,
    val systemClass: AddressClass?,
    val systemFailureReason: FailureReason?,
    val systemElapsedMs: Long,
    val upstreamOutcome: ResolveOutcome,
    val upstreamClass: AddressClass?,
    val upstreamFailureReason: FailureReason?,
    val upstreamElapsedMs: Long,
    val sharesUpstream: Boolean?,
    val elapsedMs: Long,
    val probeGeneration: Int,
)
