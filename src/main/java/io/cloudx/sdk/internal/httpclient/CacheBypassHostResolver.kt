/*
 * Resolves a hostname through Android's DnsResolver with caching off in both directions, blocking
 * the caller until the callback fires or timeoutMs passes. The callback fills atomic holders and
 * counts down a latch. The caller then returns a non-empty address list or maps the result to an
 * exception: DnsUnavailableException on interrupt, DnsTimeoutException on timeout, and
 * UnknownHostException for an error or an empty answer.
 */
package io.cloudx.sdk.internal.httpclient

import android.net.DnsResolver
import android.os.CancellationSignal
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class CacheBypassHostResolver(
    private val timeoutMs: Long = 5000L,
) : HostResolver {

    override fun resolve(hostname: String): List<InetAddress> {
        // The latch and atomic references hand the answer from the callback to the waiting caller.
        val latch = CountDownLatch(1)
        val addresses = AtomicReference<List<InetAddress>?>()
        val rcode = AtomicReference<Int?>()
        val error = AtomicReference<Throwable?>()
        val cancellationSignal = CancellationSignal()

        // Skip both reading from and writing to the system DNS cache.
        DnsResolver.getInstance().query(
            null,
            hostname,
            DnsResolver.FLAG_NO_CACHE_STORE or DnsResolver.FLAG_NO_CACHE_LOOKUP,
            Executor { it.run() },
            cancellationSignal,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(answer: List<InetAddress>, answerCode: Int) {
                    addresses.set(answer.toList())
                    rcode.set(answerCode)
                    latch.countDown()
                }

                override fun onError(e: DnsResolver.DnsException) {
                    error.set(e)
                    latch.countDown()
                }
            },
        )

        val completed = try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored and the query cancelled before rethrowing, with the
            // InterruptedException as cause so that BidderReachability reports INTERRUPTED.
            Thread.currentThread().interrupt()
            cancellationSignal.cancel()
            throw DnsUnavailableException("Cache-bypass DNS interrupted for $hostname").apply { initCause(e) }
        }

        if (!completed) {
            cancellationSignal.cancel()
            throw DnsTimeoutException("Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname")
        }

        // An answer with zero addresses falls through to UnknownHostException, with its rcode in
        // the message.
        addresses.get()?.takeIf { it.isNotEmpty() }?.let { return it }

        val detail = when {
            error.get() != null -> ": ${error.get()}"
            rcode.get() != null -> " (empty answer, rcode=${rcode.get()})"
            else -> " (empty answer)"
        }
        throw UnknownHostException("Cache-bypass DNS could not resolve $hostname$detail").apply {
            // When present, the DnsException becomes the cause.
            error.get()?.let { initCause(it) }
        }
    }
}
