/*
 * Checks AdapterReadinessRegistry, which tracks each network's init status, lets coroutines wait
 * for init to conclude and reports readiness once.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdapterReadinessRegistryTest {
    private val registry = AdapterReadinessRegistry()
    private val network = AdNetwork.Nefta

    @Test
    fun awaitInitConcludedWaitsOnlyForAStartedNetwork() = runTest {
        // A network that never started returns at once rather than suspending.
        registry.awaitInitConcluded(AdNetwork.GoogleAdManager)

        registry.markStarted(network)
        assertEquals(AdapterInitStatus.Initializing, registry.statusOf(network))
        assertEquals(setOf(network), registry.inProgress())
        // The waiter stays suspended while the network is Initializing and resumes when init
        // fails, so failure concludes init just as readiness does.
        val waiter = async { registry.awaitInitConcluded(network) }
        runCurrent()
        assertFalse(waiter.isCompleted)

        registry.markFailed(network)
        runCurrent()
        assertTrue(waiter.isCompleted)
        assertEquals(AdapterInitStatus.Failed, registry.statusOf(network))
        assertEquals(AdapterInitStatus.NotStarted, registry.statusOf(AdNetwork.GoogleAdManager))
    }

    @Test
    fun firstConclusionWinsAndTheReadyListenerHearsItOnce() {
        val readied = mutableListOf<AdNetwork>()
        // The listener throws after recording; the registry survives that and still marks the
        // network ready.
        registry.setOnReadyListener { readied += it; error("listener failure is swallowed") }
        registry.markStarted(network)
        registry.markReady(network)
        val revision = registry.revision.value

        // Later conclusions are ignored: the network stays ready and not failed, the listener
        // heard it once, and revision is unchanged.
        registry.markFailed(network)
        registry.markReady(network)

        assertTrue(registry.isReady(network))
        assertFalse(registry.isFailed(network))
        assertEquals(listOf(network), readied)
        assertEquals(revision, registry.revision.value)
        assertEquals(emptySet<AdNetwork>(), registry.inProgress())
    }
}
