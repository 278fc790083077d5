/*
 * Tests BidderReachability.evaluate, which turns a system lookup result and an optional upstream
 * one into a HostReachability. It also tests BidderReachabilityStore, which holds the latest
 * evidence per network. A null result means no answer arrived in time; a Result carries either the
 * addresses or the exception.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BidderReachabilityTest {
    private fun ip(vararg bytes: Int) = InetAddress.getByAddress(bytes.map(Int::toByte).toByteArray())
    private val public = ip(8, 8, 8, 8)

    /**
     * Evaluates a system result alone, with upstream null and 5 ms elapsed.
     */
    private fun system(result: Result<List<InetAddress>>?) = BidderReachability.evaluate("h", result, null, 5)

    @Test
    fun answersAreClassedByTheirWorstAddressAndComparedWithUpstream() {
        // One loopback address among public ones classes the whole answer LOOPBACK. Sharing the
        // public address with upstream makes sharesUpstream true.
        val loopback = BidderReachability.evaluate(
            "h", Result.success(listOf(public, ip(127, 0, 0, 1))), Result.success(listOf(public)), 5,
        )
        assertEquals(AddressClass.LOOPBACK, loopback.systemClass)
        assertEquals(AddressClass.PUBLIC, loopback.upstreamClass)
        assertEquals(true, loopback.sharesUpstream)

        assertEquals(AddressClass.PRIVATE, system(Result.success(listOf(public, ip(10, 0, 0, 1)))).systemClass)
        assertEquals(AddressClass.UNSPECIFIED, system(Result.success(listOf(ip(0, 1, 2, 3)))).systemClass)
        val disjoint = BidderReachability.evaluate("h", Result.success(listOf(public)), Result.success(listOf(ip(1, 1, 1, 1))), 5)
        assertEquals(false, disjoint.sharesUpstream)
        assertNull(system(Result.success(listOf(public))).sharesUpstream)
    }

    @Test
    fun failuresMapToOutcomesAndReasons() {
        fun outcome(result: Result<List<InetAddress>>?) = system(result).let { it.systemOutcome to it.systemFailureReason }
        fun failure(e: Throwable) = outcome(Result.failure(e))

        // No result means TIMEOUT and an empty list means NXDOMAIN; neither carries a reason.
        assertEquals(ResolveOutcome.TIMEOUT to null, outcome(null))
        assertEquals(ResolveOutcome.NXDOMAIN to null, outcome(Result.success(emptyList())))
        // DnsTimeoutException is an UnknownHostException yet maps to TIMEOUT, so its case takes
        // precedence over the general NXDOMAIN one.
        assertEquals(ResolveOutcome.TIMEOUT to null, failure(DnsTimeoutException("t")))
        assertEquals(ResolveOutcome.NXDOMAIN to null, failure(UnknownHostException("n")))
        // NoActiveNetworkException wins over an InterruptedException cause. A plain
        // DnsUnavailableException reports INTERRUPTED only with that cause, and
        // RESOLVER_UNAVAILABLE without it.
        assertEquals(
            ResolveOutcome.FAILED to FailureReason.NO_ACTIVE_NETWORK,
            failure(NoActiveNetworkException("n").apply { initCause(InterruptedException()) }),
        )
        assertEquals(
            ResolveOutcome.FAILED to FailureReason.INTERRUPTED,
            failure(DnsUnavailableException("i").apply { initCause(InterruptedException()) }),
        )
        assertEquals(ResolveOutcome.FAILED to FailureReason.RESOLVER_UNAVAILABLE, failure(DnsUnavailableException("u")))
        // Exceptions outside the DNS types also end as FAILED: an interruption as INTERRUPTED,
        // anything else as UNKNOWN.
        assertEquals(ResolveOutcome.FAILED to FailureReason.INTERRUPTED, failure(InterruptedException()))
        assertEquals(ResolveOutcome.FAILED to FailureReason.UNKNOWN, failure(IllegalStateException()))

        // With upstreamAvailable false, the upstream outcome is UNAVAILABLE even though a
        // successful upstream result was passed.
        val unavailable = BidderReachability.evaluate("h", null, Result.success(listOf(public)), 5, upstreamAvailable = false)
        assertEquals(ResolveOutcome.UNAVAILABLE, unavailable.upstreamOutcome)
    }

    @Test
    fun storeAgesItsSnapshotAndClearStartsANewGeneration() {
        val store = BidderReachabilityStore()
        val evidence = mapOf(AdNetwork.Nefta to listOf(system(Result.success(listOf(public)))))
        store.publish(evidence)
        // Robolectric's clock drives the snapshot age, so advancing it 250 ms yields ageMs 250.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250))

        val reading = store.read()!!
        assertEquals(evidence, reading.evidence)
        assertEquals(250L, reading.ageMs)

        // clear drops the snapshot and the evidence; after one clear the generation reads 2.
        store.clear()
        assertNull(store.read())
        assertEquals(emptyMap<AdNetwork, Any>(), store.evidence())
        assertEquals(2, store.currentGeneration())
    }
}
