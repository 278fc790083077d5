/*
 * Wires an AdapterBidRequestExtrasCollector whose per-bidder timeout comes from the config through
 * BidderConfigReader. The collector then gathers extras from each network's provider on the seam.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidTokenWiringSeamTest {
    /**
     * Returns a single token after delayMs of runTest's virtual time.
     */
    private fun provider(delayMs: Long, token: String) = object : CloudXAdapterBidRequestExtrasProvider {
        override suspend fun getBidRequestExtras(): Map<String, String> {
            delay(delayMs)
            return mapOf("token" to token)
        }
    }

    @Test
    fun collectsEachProvidersExtrasWithinItsBiddersTimeout() = runTest {
        val config = Config(
            bidders = mapOf(
                AdNetwork.Nefta to Config.Bidder(bidRequestExtrasTimeoutMs = 100),
                AdNetwork.GoogleAdManager to Config.Bidder(bidRequestExtrasTimeoutMs = 5000),
            ),
        )
        val seam = BidTokenWiringSeam()
        seam.collector = AdapterBidRequestExtrasCollector(BidderConfigReader(ConfigStore(config))::extrasTimeoutMs)
        // Both working providers take 200 ms. Nefta's 100 ms timeout drops its token, while
        // GoogleAdManager's 5000 ms timeout keeps it. The throwing AppLovinWaterfall provider is
        // left out and does not stop the others.
        seam.providers = mapOf(
            AdNetwork.Nefta to provider(delayMs = 200, token = "late"),
            AdNetwork.GoogleAdManager to provider(delayMs = 200, token = "gam"),
            AdNetwork.AppLovinWaterfall to object : CloudXAdapterBidRequestExtrasProvider {
                override suspend fun getBidRequestExtras(): Map<String, String> = error("adapter broke")
            },
        )

        val extras = seam.collector!!.collect(seam.providers)

        assertEquals(mapOf(AdNetwork.GoogleAdManager to mapOf("token" to "gam")), extras)
    }
}
