/*
 * Checks that bidder settings read the same two ways: through BidderConfigReader over a mutable
 * ConfigStore, and through BidderSettings carried as a coroutine context element. Both give the
 * values from the config's bidders map for a listed network. A network missing from that map falls
 * back to defaults: a 1000 ms extras timeout, a 300000 ms token max age and the AFTER_INIT token
 * strategy.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.TokenStrategy
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidderSettingsTest {
    /**
     * Only Nefta is listed, so any other network, such as GoogleAdManager, exercises the defaults.
     */
    private val config = Config(
        bidders = mapOf(AdNetwork.Nefta to Config.Bidder(bidRequestExtrasTimeoutMs = 250, tokenMaxAgeMs = 60_000)),
    )

    @Test
    fun readerReadsTheStoresCurrentConfigAndDefaultsUnconfiguredNetworks() {
        val store = ConfigStore(config)
        val reader = BidderConfigReader(store)
        assertTrue(reader.isConfigured(AdNetwork.Nefta))
        assertEquals(250L, reader.extrasTimeoutMs(AdNetwork.Nefta))
        assertEquals(60_000L, reader.tokenMaxAgeMs(AdNetwork.Nefta))

        assertFalse(reader.isConfigured(AdNetwork.GoogleAdManager))
        assertEquals(1000L, reader.extrasTimeoutMs(AdNetwork.GoogleAdManager))
        assertEquals(300_000L, reader.tokenMaxAgeMs(AdNetwork.GoogleAdManager))
        assertEquals(TokenStrategy.AFTER_INIT, reader.tokenStrategy(AdNetwork.GoogleAdManager))

        // Swapping the store's snapshot turns Nefta unconfigured, so the reader looks up
        // store.current on each call rather than keeping the config it was built with.
        store.current = ConfigStore.Snapshot(Config())
        assertFalse(reader.isConfigured(AdNetwork.Nefta))
    }

    @Test
    fun settingsTravelInTheCoroutineContextWithTheSameDefaults() = runBlocking {
        withContext(BidderSettings.from(config)) {
            val settings = currentCoroutineContext()[BidderSettings]!!
            assertEquals(250L, settings.extrasTimeoutMs(AdNetwork.Nefta))
            assertEquals(60_000L, settings.tokenMaxAgeMs(AdNetwork.Nefta))
            assertEquals(1000L, settings.extrasTimeoutMs(AdNetwork.GoogleAdManager))
            assertEquals(300_000L, settings.tokenMaxAgeMs(AdNetwork.GoogleAdManager))

            // The inner element has the same key and replaces the outer one for this block, so the
            // lookup sees the empty Config.
            withContext(BidderSettings.from(Config())) {
                assertFalse(currentCoroutineContext()[BidderSettings]!!.isConfigured(AdNetwork.Nefta))
            }
        }
        // Configs that differ only in country give equal settings, so BidderSettings equality does
        // not depend on country.
        assertEquals(BidderSettings.from(config), BidderSettings.from(config.copy(country = "FR")))
    }
}
