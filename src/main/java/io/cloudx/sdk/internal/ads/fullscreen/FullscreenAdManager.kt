/*
 * Owns one ad unit's single ready ad and its showing ad, and moves each through load, show, events
 * and destroy. load() runs on scope: it either answers from the ready ad when the cache is
 * enabled, or takes a load permit and asks adLoader, whose winner replaces and destroys the
 * previous ready ad. show() hands the ready ad over to showingAd, routes its adapter events
 * through mapAdEvent into onEvent, and starts a confirmation timer that a Show or Error event
 * cancels. Every ad leaves through destroyWrapper, which cuts its events, tells the quality-gate
 * holder and destroys it.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.config.DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS
import io.cloudx.sdk.internal.config.DEFAULT_MAX_CONCURRENT_LOADS
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.Collections

/**
 * Loads and shows the fullscreen ads of one ad unit, keeping at most one ad ready. With the cache
 * enabled, a load while an ad is ready is filled from it; otherwise each load asks the network and
 * its ad replaces the ready one. Listener calls are made on the main thread.
 */
internal class FullscreenAdManager(
    logTag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<AppOpenWrapper>,
    private val mapAdEvent: (AppOpenWrapperEvent) -> FullscreenAdEvent?,
    private val showConfirmationTimeoutMs: Long,
    private val cacheEnabledProvider: () -> Boolean,
    private val fillSourceNotifier: FillSourceNotifier,
    maxConcurrentLoads: Int,
    private val preloadConfig: PreloadConfig,
    private val liveSettings: (() -> AdUnitLiveSettings)?,
) {
    private val logger = CXLogger.forComponent(logTag)
    /**
     * SupervisorJob keeps one failed load from cancelling the others; Main.immediate puts listener
     * calls on the main thread, starting at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Zero or negative means unset, as in resolveMaxConcurrentLoads.
    private val loadPermits = Semaphore(if (maxConcurrentLoads > 0) maxConcurrentLoads else DEFAULT_MAX_CONCURRENT_LOADS)
    /**
     * Written by setExtraParameter and copied by load under its lock, so each load sends a fixed
     * snapshot that later writes cannot alter.
     */
    private val extraParameters = Collections.synchronizedMap(mutableMapOf<String, Any?>())

    /**
     * Volatile so that isAdReady on any thread sees the latest ready ad; at most one ad is ready,
     * because a new load's winner destroys the old one.
     */
    @Volatile
    private var readyAd: AppOpenWrapper? = null
    /**
     * The ad handed to show(); destroyWrapper clears it when that same ad is destroyed.
     */
    private var showingAd: AppOpenWrapper? = null
    /**
     * The timer of the latest show(): a Show or Error event cancels it, otherwise it destroys the
     * ad and reports SHOW_CONFIRMATION_TIMEOUT.
     */
    private var showConfirmation: Job? = null

    /**
     * Read when each callback fires, so a listener set later still gets the calls that follow.
     */
    @Volatile
    var listener: CloudXAppOpenListener? = null

    @Volatile
    var revenueListener: CloudXAdRevenueListener? = null

    /**
     * True from a successful load until show() or destroy() takes the ad.
     */
    fun isAdReady(): Boolean = readyAd != null

    fun setExtraParameter(key: String, value: Any?) {
        extraParameters[key] = value
    }

    fun load() {
        scope.launch {
            // A ready ad with the cache enabled answers the load at once, with a fill from cache
            // and onAdLoaded, and no bid request is made; cacheEnabledProvider is asked only when
            // an ad is ready.
            readyAd?.takeIf { cacheEnabledProvider() }?.let { cached ->
                fillSourceNotifier.onFill(adUnitId, fromCache = true)
                listener?.onAdLoaded(cached.ad)
                return@launch
            }
            // Copied under the map's own lock, which iterating a synchronized map requires.
            val extras = synchronized(extraParameters) { extraParameters.toMap() }
            // The permit is held only while adLoader.load runs, and withPermit releases it even if
            // the call throws or is cancelled.
            when (val result = loadPermits.withPermit { adLoader.load(extras) }) {
                is CXResult.Success -> {
                    val wrapper = result.value
                    // The previous ready ad is destroyed before it is replaced, so no more than
                    // one is ever kept ready.
                    readyAd?.let(::destroyWrapper)
                    readyAd = wrapper
                    logger.i("$adFormat $adUnitId loaded from ${wrapper.ad.networkName}")
                    fillSourceNotifier.onFill(adUnitId, fromCache = false)
                    listener?.onAdLoaded(wrapper.ad)
                }

                is CXResult.Failure -> {
                    // A failed load leaves any ad that is already ready in place.
                    logger.w("$adFormat $adUnitId failed to load: ${result.error.code}")
                    listener?.onAdLoadFailed(result.error)
                }
            }
        }
    }

    /** Call on the main thread. */
    fun show(activity: Activity, placement: String?, customData: String?) {
        // Read once, so the null check and the handover act on the same ad.
        val wrapper = readyAd
        if (wrapper == null) {
            // The ad is null here because nothing was ready.
            listener?.onAdDisplayFailed(null, CloudXErrorCode.AD_NOT_READY.toCloudXError("No ad ready for $adUnitId"))
            return
        }
        // Cleared before showing, so isAdReady turns false and a second show() gets AD_NOT_READY
        // instead of the same ad.
        readyAd = null
        showingAd = wrapper
        // Set before wrapper.show, so events the adapter reports while showing are not lost.
        // Events mapped to null are dropped, and each remaining one is launched on scope, so
        // onEvent runs on the main thread.
        wrapper.listener = { adEvent -> mapAdEvent(adEvent)?.let { event -> scope.launch { onEvent(wrapper, event) } } }
        // Example: with a 5000ms timeout and no Show or Error event by then, the ad is destroyed
        // and onAdDisplayFailed gets SHOW_CONFIRMATION_TIMEOUT.
        showConfirmation = scope.launch {
            delay(showConfirmationTimeoutMs)
            logger.w("$adFormat $adUnitId: show not confirmed in ${showConfirmationTimeoutMs}ms")
            destroyWrapper(wrapper)
            listener?.onAdDisplayFailed(
                wrapper.ad,
                CloudXErrorCode.SHOW_CONFIRMATION_TIMEOUT.toCloudXError("Show not confirmed in ${showConfirmationTimeoutMs}ms"),
            )
        }
        wrapper.show(activity, placement, customData)
    }

    private fun onEvent(wrapper: AppOpenWrapper, event: FullscreenAdEvent) {
        when (event) {
            is FullscreenAdEvent.Show -> {
                // The display is confirmed, so the timer must no longer destroy the ad.
                showConfirmation?.cancel()
                listener?.onAdDisplayed(event.ad)
            }
            is FullscreenAdEvent.Click -> listener?.onAdClicked(event.ad)
            is FullscreenAdEvent.Impression -> listener?.onAdImpression(event.ad)
            is FullscreenAdEvent.RevenuePaid -> revenueListener?.onAdRevenuePaid(event.ad)
            is FullscreenAdEvent.Hide -> {
                // Destroyed before onAdHidden, so no later event of this ad reaches the listener.
                destroyWrapper(wrapper)
                listener?.onAdHidden(event.ad)
            }
            is FullscreenAdEvent.Error -> {
                // Cancelled first, so the timer cannot report a second failure for the same ad.
                showConfirmation?.cancel()
                destroyWrapper(wrapper)
                listener?.onAdDisplayFailed(event.ad, event.error)
            }
        }
    }

    /** Stops its events first, so nothing of a destroyed ad reaches the listener. */
    private fun destroyWrapper(wrapper: AppOpenWrapper) {
        wrapper.listener = null
        // Compared by identity, so destroying any other ad leaves the current showingAd alone.
        if (showingAd === wrapper) showingAd = null
        // Lets the ad-quality gate hear of the destruction if it judged this ad.
        AdQualityGateHolder.notifyDestroyed(wrapper)
        wrapper.destroy()
    }

    /** Ends the loads and destroys the ready and the showing ad. */
    fun destroy() {
        // Cancels pending loads and the confirmation timer; coroutines launched on a cancelled
        // scope never start, so later events and loads are dropped.
        scope.cancel()
        readyAd?.let(::destroyWrapper)
        readyAd = null
        // The showing ad is destroyed too, which cuts off its remaining events.
        showingAd?.let(::destroyWrapper)
    }

    companion object {
        /**
         * The config default as a Long number of milliseconds.
         */
        const val SHOW_CONFIRMATION_TIMEOUT_MS: Long = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS.toLong()
    }
}
