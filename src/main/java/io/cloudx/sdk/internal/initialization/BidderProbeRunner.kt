package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Runs [runProbe] against the bidder probe hosts in [scope]:
 * - No hosts --> no probe.
 * - The first non-empty host map starts a probe; every later map that actually changed restarts it.
 * - Restarting cancels running probes and clears the reachability [store] first.
 *
 * Once a non-empty host map is set, registers with [watchNetwork] and restarts the probe on each
 * network signal while hosts are present.
 */
internal class BidderProbeRunner(
    private val scope: CoroutineScope,
    private val store: BidderReachabilityStore,
    private val runProbe: suspend (Map<AdNetwork, List<String>>) -> Unit,
    private val watchNetwork: (() -> Unit) -> Unit
) {
    private val lock = Any()
    private var hosts: Map<AdNetwork, List<String>> = emptyMap()
    private var watching = false

    fun start(initial: Map<AdNetwork, List<String>>) {
        synchronized(lock) {
            // Hosts are stored even when empty, so a later empty update compares equal and
            // restarts nothing.
            hosts = initial
            if (initial.isNotEmpty()) {
                scope.launch { runProbe(initial) }
                watch()
            }
        }
    }

    fun update(next: Map<AdNetwork, List<String>>) {
        synchronized(lock) {
            // Map equality compares contents, so an equal but separate map does not restart
            // probes.
            if (next == hosts) return // unchanged hosts, nothing to restart
            hosts = next
            restart()
            if (next.isNotEmpty()) watch()
        }
    }

    private fun watch() {
        // The flag is never reset, so watchNetwork is registered at most once, even if hosts later
        // become empty.
        if (watching) return
        watching = true
        watchNetwork {
            synchronized(lock) {
                // Network signals are ignored while there are no hosts to probe.
                if (hosts.isNotEmpty()) restart()
            }
        }
    }

    private fun restart() {
        // This cancels every child of the scope's job, including coroutines launched in the same
        // scope outside this class.
        scope.coroutineContext.cancelChildren()
        // Cleared before the new probe launches, so results for the old hosts don't mix with the
        // new ones.
        store.clear()
        val current = hosts
        if (current.isNotEmpty()) scope.launch { runProbe(current) }
    }
}

/** The bidders that declare probe hosts, mapped host list by network — the runner's whole input. */
fun Config.bidderProbeHosts(): Map<AdNetwork, List<String>> =
    bidders.mapNotNull { (network, bidder) ->
        bidder.probeHosts?.let { network to it }
    }.toMap()
