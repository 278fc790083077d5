/*
 * Gathers every adapter's bid-request extras concurrently, with one async per provider inside a
 * coroutineScope, so the whole call lasts about as long as the slowest provider or its timeout.
 * Results are keyed by network, and providers that throw or time out are logged and left out. An
 * empty provider map gives an empty result.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects the bid-request extras of every provider at once, each call bounded by its bidder's
 * [extrasTimeoutMs] (see BidderConfigReader.extrasTimeoutMs).
 */
internal class AdapterBidRequestExtrasCollector(
    private val extrasTimeoutMs: (AdNetwork) -> Long,
) {
    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    /** The extras by network; a provider that fails or runs out of time is left out. */
    suspend fun collect(
        providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    ): Map<AdNetwork, Map<String, String>> = coroutineScope {
        providers.map { (network, provider) ->
            async {
                val extras = try {
                    // Example: with a 200ms timeout, a provider that answers in 50ms is kept, and
                    // one that takes 500ms yields null.
                    withTimeoutOrNull(extrasTimeoutMs(network)) { provider.getBidRequestExtras() }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the caller still cancels every provider call.
                    throw e
                } catch (e: Exception) {
                    logger.e("Bid-request extras failed for ${network.networkName}", e)
                    return@async null
                }
                // A null here means a timeout, since a provider that throws has already returned
                // above.
                if (extras == null) logger.w("Bid-request extras timed out for ${network.networkName}")
                extras?.let { network to it }
            }
        }.awaitAll().filterNotNull().toMap()
    }
}
