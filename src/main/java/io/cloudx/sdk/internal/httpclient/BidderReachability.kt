/*
 * Turns the results of two DNS lookups for one host, a system lookup and an upstream lookup, into
 * one HostReachability record. Each side's Result goes through toOutcome, which gives an outcome
 * plus either an address class for answers or a failure reason for failures. For answered lookups,
 * dominantClass picks the most severe non-public class among the addresses. The record also notes
 * whether the two answers share any address, and it carries the timings and probe generation
 * passed in.
 */
package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

internal object BidderReachability {
    fun evaluate(
        host: String,
        systemAddresses: Result<List<InetAddress>>?,
        upstreamAddresses: Result<List<InetAddress>>?,
        elapsedMs: Long,
        systemElapsedMs: Long = elapsedMs,
        upstreamElapsedMs: Long = elapsedMs,
        upstreamAvailable: Boolean = true,
        probeGeneration: Int = 1,
    ): HostReachability {
        val system = systemAddresses.toOutcome()
        // When upstreamAvailable is false, the upstream Result is reported as UNAVAILABLE, but
        // upstreamIps below still reads its addresses.
        val upstream = if (upstreamAvailable) upstreamAddresses.toOutcome() else Resolved(ResolveOutcome.UNAVAILABLE)
        val systemIps = systemAddresses?.getOrNull().orEmpty()
        val upstreamIps = upstreamAddresses?.getOrNull().orEmpty()
        // sharesUpstream is null unless both sides returned addresses: system [a, b] with upstream
        // [b] gives true, and an empty side gives null.
        val sharedUpstream = if (systemIps.isNotEmpty() && upstreamIps.isNotEmpty()) {
            systemIps.any { it in upstreamIps }
        } else null

        return HostReachability(
            host = host,
            systemOutcome = system.outcome,
            systemClass = system.addressClass,
            systemFailureReason = system.failureReason,
            systemElapsedMs = systemElapsedMs,
            upstreamOutcome = upstream.outcome,
            upstreamClass = upstream.addressClass,
            upstreamFailureReason = upstream.failureReason,
            upstreamElapsedMs = upstreamElapsedMs,
            sharesUpstream = sharedUpstream,
            elapsedMs = elapsedMs,
            probeGeneration = probeGeneration,
        )
    }

    private fun Result<List<InetAddress>>?.toOutcome(): Resolved = when {
        // A missing Result is treated as a lookup that never finished, so it reads as TIMEOUT.
        this == null -> Resolved(ResolveOutcome.TIMEOUT)
        isFailure -> when (val failure = exceptionOrNull()) {
            is DnsTimeoutException -> Resolved(ResolveOutcome.TIMEOUT)
            is DnsUnavailableException -> Resolved(ResolveOutcome.FAILED, failureReason = failure.failureReason())
            is UnknownHostException -> Resolved(ResolveOutcome.NXDOMAIN)
            is InterruptedException -> Resolved(ResolveOutcome.FAILED, failureReason = FailureReason.INTERRUPTED)
            else -> Resolved(ResolveOutcome.FAILED, failureReason = FailureReason.UNKNOWN)
        }
        else -> {
            val addrs = getOrThrow()
            // A successful but empty answer is reported as NXDOMAIN, the same as an
            // UnknownHostException.
            if (addrs.isEmpty()) Resolved(ResolveOutcome.NXDOMAIN)
            else Resolved(ResolveOutcome.ANSWERED, addressClass = dominantClass(addrs))
        }
    }

    /**
     * NoActiveNetworkException is checked first, so it wins even when its cause is an
     * InterruptedException.
     */
    private fun DnsUnavailableException.failureReason(): FailureReason = when {
        this is NoActiveNetworkException -> FailureReason.NO_ACTIVE_NETWORK
        cause is InterruptedException -> FailureReason.INTERRUPTED
        else -> FailureReason.RESOLVER_UNAVAILABLE
    }

    /**
     * The lowest severity wins: one public and one private address yield PRIVATE, adding a
     * loopback yields LOOPBACK, and a list of only public addresses yields PUBLIC.
     */
    private fun dominantClass(addresses: List<InetAddress>): AddressClass =
        addresses.mapNotNull { it.nonPublicClassOrNull() }
            .minByOrNull { it.severity() }
            ?: AddressClass.PUBLIC

    /**
     * Lower numbers are more severe; loopback and unspecified tie at 0, so minByOrNull keeps
     * whichever comes first.
     */
    private fun AddressClass.severity(): Int = when (this) {
        AddressClass.LOOPBACK, AddressClass.UNSPECIFIED -> 0
        AddressClass.PRIVATE -> 1
        AddressClass.PUBLIC -> 2
    }

    private fun InetAddress.nonPublicClassOrNull(): AddressClass? = when {
        isLoopbackAddress -> AddressClass.LOOPBACK
        isAnyLocalAddress -> AddressClass.UNSPECIFIED
        isLinkLocalAddress || isSiteLocalAddress -> AddressClass.PRIVATE
        // IPv4 addresses whose first byte is zero also count as unspecified, while
        // isAnyLocalAddress matches only the all-zero address.
        this is Inet4Address && address.size == 4 && address[0].toInt() == 0 -> AddressClass.UNSPECIFIED
        else -> null
    }

    /**
     * addressClass is set only for ANSWERED and failureReason only for FAILED; other outcomes
     * leave both null.
     */
    private data class Resolved(
        val outcome: ResolveOutcome,
        val addressClass: AddressClass? = null,
        val failureReason: FailureReason? = null,
    )
}
