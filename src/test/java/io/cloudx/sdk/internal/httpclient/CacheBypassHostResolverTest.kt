/*
 * Runs CacheBypassHostResolver against real lookups and feeds its results through
 * BidderReachability.evaluate. Both tests check that the two agree, on loopback and on missing
 * names.
 */
package io.cloudx.sdk.internal.httpclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class CacheBypassHostResolverTest {
    private val resolver = CacheBypassHostResolver(timeoutMs = 2000)

    @Test
    fun resolvesLocalhostToLoopbackThatReachabilityClassesLoopback() {
        val addresses = resolver.resolve("localhost")
        // evaluate classes an all-loopback answer as ANSWERED and LOOPBACK.
        assertTrue(addresses.isNotEmpty() && addresses.all { it.isLoopbackAddress })

        val reachability = BidderReachability.evaluate("localhost", Result.success(addresses), null, elapsedMs = 1)
        assertEquals(ResolveOutcome.ANSWERED, reachability.systemOutcome)
        assertEquals(AddressClass.LOOPBACK, reachability.systemClass)
    }

    @Test
    fun unresolvableNameEndsInUnknownHostException() {
        // A name in the reserved .invalid domain fails with exactly UnknownHostException, not a
        // subclass, which evaluate maps to NXDOMAIN.
        val failure = runCatching { resolver.resolve("no-such-host.invalid") }.exceptionOrNull()
        assertEquals(UnknownHostException::class.java, failure?.javaClass)
        assertEquals(
            ResolveOutcome.NXDOMAIN,
            BidderReachability.evaluate("no-such-host.invalid", Result.failure(failure!!), null, 1).systemOutcome,
        )
    }
}
