/*
 * Keeps the latest published reachability evidence per ad network as a single snapshot replaced by
 * reference, along with a generation counter. read returns the evidence with its age since
 * publish, and clear drops the snapshot and advances the generation.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService

internal class BidderReachabilityStore(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    @Volatile
    private var snapshot: Snapshot? = null
    @Volatile
    private var nextGeneration = 1

    fun read(): Reading? = snapshot?.let {
        // Age is clamped at zero, so a clock reading before the publish time gives 0 rather than a
        // negative value.
        Reading(it.evidence, ageMs = (timeProvider.elapsedRealtime() - it.publishedAtElapsedMs).coerceAtLeast(0))
    }

    fun evidence(): Map<AdNetwork, List<HostReachability>> = snapshot?.evidence.orEmpty()

    fun publish(results: Map<AdNetwork, List<HostReachability>>) {
        snapshot = Snapshot(results, timeProvider.elapsedRealtime())
    }

    fun clear() {
        snapshot = null
        // Each clear raises the value returned by currentGeneration, for example from 1 to 2.
        nextGeneration++
    }

    fun currentGeneration(): Int = nextGeneration

    class Reading(
        val evidence: Map<AdNetwork, List<HostReachability>>,
        val ageMs: Long,
    )

    private class Snapshot(
        val evidence: Map<AdNetwork, List<HostReachability>>,
        val publishedAtElapsedMs: Long,
    )
}
