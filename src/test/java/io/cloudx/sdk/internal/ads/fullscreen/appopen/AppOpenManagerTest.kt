/*
 * Drives AppOpenManager end to end with a CXAdLoader whose auction always holds one rank-1 Nefta
 * bid priced 2.5. Its stub adapter either confirms a show or never does. Every listener and
 * revenue callback appends a line to calls, so each test checks the exact event order. Tests drain
 * the Robolectric main looper with idle() or advance its clock with idleFor before reading calls.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.stubs.StubAppOpenAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppOpenManagerTest {
    private val calls = mutableListOf<String>()
    /**
     * The extras of each bid request, showing what setExtraParameter passed on.
     */
    private val requestExtras = mutableListOf<Map<String, Any?>>()
    private val adapters = mutableListOf<StubAppOpenAdapter>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun manager(confirmsShow: Boolean = true): AppOpenManager {
        val loader = CXAdLoader<AppOpenWrapper>(
            adUnitId = "app-open",
            readinessRegistry = AdapterReadinessRegistry(),
            bidRequest = { extras ->
                requestExtras += extras
                Auction(listOf(Bid(AdNetwork.Nefta, rank = 1, price = 2.5)), loadBudgetMs = 5000)
            },
            createAdapter = { bid -> StubAppOpenAdapter(bid, confirmsShow = confirmsShow).also { adapters += it } },
        )
        // A show must be confirmed within 1000 ms or it fails with SHOW_CONFIRMATION_TIMEOUT.
        return AppOpenManager("app-open", loader, showConfirmationTimeoutMs = 1000).apply {
            listener = object : CloudXAppOpenListener {
                override fun onAdLoaded(ad: CloudXAd) { calls += "loaded ${ad.networkName}" }
                override fun onAdLoadFailed(error: CloudXError) { calls += "load failed ${error.code}" }
                override fun onAdDisplayed(ad: CloudXAd) { calls += "displayed" }
                override fun onAdDisplayFailed(ad: CloudXAd?, error: CloudXError) { calls += "display failed ${error.code}" }
                override fun onAdImpression(ad: CloudXAd) { calls += "impression" }
                override fun onAdClicked(ad: CloudXAd) { calls += "clicked" }
                override fun onAdHidden(ad: CloudXAd) { calls += "hidden" }
            }
            revenueListener = object : CloudXAdRevenueListener {
                override fun onAdRevenuePaid(ad: CloudXAd) { calls += "revenue ${ad.revenue}" }
            }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadsShowsAndReportsEachEventInOrder() {
        val ad = manager()
        // The extra set before load reaches the bid request as {userSegment=gold}.
        ad.setExtraParameter("userSegment", "gold")
        ad.load()
        idle()

        assertTrue(ad.isAdReady())
        assertEquals(listOf(mapOf("userSegment" to "gold")), requestExtras)
        // After the show the ad is no longer ready and its adapter is destroyed. Revenue reports
        // the bid price 2.5, between impression and click.
        ad.show(activity, placement = "launch", customData = null)
        idle()

        assertFalse(ad.isAdReady())
        assertTrue(adapters.single().destroyed)
        assertEquals(
            listOf("loaded Nefta", "displayed", "impression", "revenue 2.5", "clicked", "hidden"),
            calls,
        )
    }

    @Test
    fun showWithNoAdReadyFails() {
        // Showing with nothing loaded fails at once with AD_NOT_READY and reports no other event.
        manager().show(activity, placement = null, customData = null)
        assertEquals(listOf("display failed AD_NOT_READY"), calls)
    }

    @Test
    fun showThatIsNeverConfirmedFailsAfterTheTimeout() {
        val ad = manager(confirmsShow = false)
        ad.load()
        idle()
        ad.show(activity, placement = null, customData = null)
        // At 999 ms nothing beyond the load has been reported. One more millisecond reaches the
        // 1000 ms timeout, which reports the failure and destroys the unconfirmed adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(listOf("loaded Nefta"), calls)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("loaded Nefta", "display failed SHOW_CONFIRMATION_TIMEOUT"), calls)
        assertTrue(adapters.single().destroyed)
    }
}
