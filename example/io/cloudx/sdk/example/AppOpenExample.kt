/*
 * Runs one app-open ad through load and show on a Robolectric activity, printing every listener
 * and revenue call. The setup builds a readiness registry and a CXAdLoader whose bid request
 * always returns the same two-bid auction with a 5000ms load budget. The loader is then wrapped in
 * an AppOpenManager, which the app drives only through CloudXAppOpenAd. The calls go in a fixed
 * order: set the listeners and extras, load, idle the main looper, check readiness, show, idle
 * again, destroy.
 */
package io.cloudx.sdk.example

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManager
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.stubs.StubAppOpenAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: an app loads and shows an app-open ad, with Robolectric as the Android
 * host. The auction's two bids are this example's choice (there is no auction server here), and
 * the ads come from the stand-in adapter in stubs/: the first bid's network has no fill, so the
 * second bid wins. Not part of the test suite; run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
class AppOpenExample {

    @Test
    fun loadAndShowAnAppOpenAd() {
        // The SDK start's part: watch the app's lifecycle and bring up the adapters.
        AppBackgroundLatch.install(RuntimeEnvironment.getApplication())
        // Covers the two networks the auction below bids for, each marked started before it is
        // marked ready.
        val readiness = AdapterReadinessRegistry()
        listOf(AdNetwork.GoogleAdManager, AdNetwork.Nefta).forEach {
            readiness.markStarted(it)
            readiness.markReady(it)
        }
        // Adapters are chosen by rank: the rank 1 bid (GoogleAdManager at 3.1) gets
        // FAIL_BEFORE_REQUEST and the rank 2 bid (Nefta at 2.4) gets FILL.
        val loader = CXAdLoader<AppOpenWrapper>(
            adUnitId = "example-app-open",
            readinessRegistry = readiness,
            bidRequest = { extras ->
                println("bid request with extras $extras")
                Auction(
                    listOf(Bid(AdNetwork.GoogleAdManager, rank = 1, price = 3.1), Bid(AdNetwork.Nefta, rank = 2, price = 2.4)),
                    loadBudgetMs = 5000,
                )
            },
            createAdapter = { bid ->
                val behaviour = if (bid.rank == 1) StubAppOpenAdapter.LoadBehaviour.FAIL_BEFORE_REQUEST else StubAppOpenAdapter.LoadBehaviour.FILL
                StubAppOpenAdapter(bid, behaviour)
            },
        )

        // The app's part.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app holds the ad only as CloudXAppOpenAd, and its id matches the loader's adUnitId.
        val appOpenAd: CloudXAppOpenAd = AppOpenManager("example-app-open", loader)
        // Set before load(), so callbacks made during the load find a listener.
        appOpenAd.listener = object : CloudXAppOpenListener {
            override fun onAdLoaded(ad: CloudXAd) = println("onAdLoaded $ad")
            override fun onAdLoadFailed(error: CloudXError) = println("onAdLoadFailed $error")
            override fun onAdDisplayed(ad: CloudXAd) = println("onAdDisplayed $ad")
            override fun onAdDisplayFailed(ad: CloudXAd?, error: CloudXError) = println("onAdDisplayFailed $error")
            override fun onAdImpression(ad: CloudXAd) = println("onAdImpression $ad")
            override fun onAdClicked(ad: CloudXAd) = println("onAdClicked $ad")
            override fun onAdHidden(ad: CloudXAd) = println("onAdHidden $ad")
        }
        appOpenAd.revenueListener = object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(ad: CloudXAd) = println("onAdRevenuePaid $ad")
        }
        // Set before load(), so the extras are in place before any bid request is built.
        appOpenAd.setExtraParameter("launchCount", 3)
        appOpenAd.load()
        // Runs the tasks queued on the main looper, so the load's pending work completes before
        // isAdReady is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Prints true only if the load filled.
        println("isAdReady ${appOpenAd.isAdReady()}")
        appOpenAd.show(activity, placement = "launch")
        // Lets the adapter's queued show events reach the listener before the ad unit is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        // Releases the ready ad, or the ad still showing, along with any pending work.
        appOpenAd.destroy()
    }
}
