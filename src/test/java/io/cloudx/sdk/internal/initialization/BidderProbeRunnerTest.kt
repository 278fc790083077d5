/*
 * Tests BidderProbeRunner, which runs one probe over the bidders' probe hosts. It restarts the
 * probe when the host map changes or the network signals, and advances the store's generation on a
 * host change. A fake probe and a fake network watcher record what the runner does, and a
 * TestScope runs its coroutines.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BidderProbeRunnerTest {
    private val scope = TestScope()
    private val store = BidderReachabilityStore()
    private val probes = mutableListOf<Map<AdNetwork, List<String>>>()
    private var cancelledProbes = 0
    private var networkSignal: (() -> Unit)? = null
    private var watchCalls = 0

    /**
     * The fake probe records its hosts and suspends until cancelled, counting each cancellation.
     * watchNetwork records the signal the runner registers.
     */
    private val runner = BidderProbeRunner(
        scope,
        store,
        runProbe = { hosts ->
            probes += hosts
            try {
                awaitCancellation()
            } finally {
                cancelledProbes++
            }
        },
        watchNetwork = { signal ->
            watchCalls++
            networkSignal = signal
        },
    )

    /**
     * Derived from config, giving Nefta to [a.test].
     */
    private val hostsA = Config(bidders = mapOf(AdNetwork.Nefta to Config.Bidder(probeHosts = listOf("a.test"))))
        .bidderProbeHosts()
    private val hostsB = mapOf(AdNetwork.Nefta to listOf("b.test"))

    /**
     * Runs coroutines due on the test scheduler without advancing time.
     */
    private fun settle() = scope.testScheduler.runCurrent()

    @Test
    fun noHostsStartNoProbe() {
        // A bidder with no probe hosts leaves nothing to probe, so no probe starts and no network
        // watch is set up.
        runner.start(Config(bidders = mapOf(AdNetwork.Nefta to Config.Bidder())).bidderProbeHosts())
        runner.update(emptyMap())
        settle()
        assertEquals(emptyList<Any>(), probes)
        assertNull(networkSignal)
    }

    @Test
    fun firstHostsStartAProbeAndOnlyAChangedMapRestartsIt() {
        runner.start(emptyMap())
        runner.update(hostsA)
        settle()
        assertEquals(listOf(mapOf(AdNetwork.Nefta to listOf("a.test"))), probes)
        val generation = store.currentGeneration()

        // An equal map built from a new list does not restart the probe. hostsB cancels the
        // running probe, starts another and advances the generation by one.
        runner.update(mapOf(AdNetwork.Nefta to listOf("a.test")))
        settle()
        assertEquals(1, probes.size)

        runner.update(hostsB)
        settle()
        assertEquals(listOf(hostsA, hostsB), probes)
        assertEquals(1, cancelledProbes)
        assertEquals(generation + 1, store.currentGeneration())
    }

    @Test
    fun networkSignalRestartsTheProbeOnlyWhileHostsArePresent() {
        runner.start(hostsA)
        settle()
        // The signal cancels the running probe and starts a new one with the same hosts.
        networkSignal!!()
        settle()
        assertEquals(listOf(hostsA, hostsA), probes)

        // Once hosts are empty the probe is cancelled and a signal starts nothing. The watch was
        // registered only once across both starts.
        runner.update(emptyMap())
        networkSignal!!()
        settle()
        assertEquals(2, probes.size)
        assertEquals(2, cancelledProbes)
        assertEquals(1, watchCalls)
    }
}
