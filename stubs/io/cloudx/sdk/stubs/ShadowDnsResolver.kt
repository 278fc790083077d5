/*
 * Ignores network, flags and cancellationSignal, whereas Android's DnsResolver queries through the
 * given network and stops a cancelled query.
 */
package io.cloudx.sdk.stubs

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor

/**
 * Stand-in for the device's DNS: under Robolectric, android.net.DnsResolver has no network to ask.
 * This shadow answers each address query from this machine's resolver, with an empty NXDOMAIN
 * answer for a name it cannot resolve. Registered in src/test/resources/robolectric.properties.
 */
@Implements(DnsResolver::class)
class ShadowDnsResolver {

    @Implementation
    protected fun query(
        network: Network?,
        domain: String,
        flags: Int,
        executor: Executor,
        cancellationSignal: CancellationSignal?,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        val answer = try {
            InetAddress.getAllByName(domain).toList()
        } catch (e: UnknownHostException) {
            emptyList()
        }
        executor.execute { callback.onAnswer(answer, if (answer.isEmpty()) RCODE_NXDOMAIN else RCODE_NOERROR) }
    }

    private companion object {
        const val RCODE_NOERROR = 0
        const val RCODE_NXDOMAIN = 3
    }
}
