/*
 * Exposes an app-open ad by handing all work to a single FullscreenAdManager created with the
 * APP_OPEN format. Events raised by the loaded AppOpenWrapper are translated into generic
 * FullscreenAdEvent values by the mapAdEvent lambda, so the shared manager never sees
 * app-open-specific types. Listener setters store the value locally and push it into the inner
 * manager, and load, show, readiness and destroy calls are passed straight through.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * All optional arguments only feed the inner manager; by default the cache is off, fill-source
 * notifications go to a no-op and no live settings are supplied.
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null
) : CloudXAppOpenAd {

    // Built once per instance and publicly visible; its mapAdEvent lambda maps each of the six
    // wrapper event types one-to-one and returns null for any other event.
    val fullscreenAdManager =
        FullscreenAdManager(
            logTag = "AppOpenManager",
            adUnitId = adUnitId,
            adFormat = CloudXAdFormat.APP_OPEN,
            adLoader = adLoader,
            mapAdEvent = { adEvent ->
                when (adEvent) {
                    is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(adEvent.ad)
                    is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(adEvent.ad)
                    is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(adEvent.ad)
                    is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(adEvent.ad)
                    is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(adEvent.ad)
                    is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(adEvent.ad, adEvent.error)
                    else -> null
                }
            },
            showConfirmationTimeoutMs = showConfirmationTimeoutMs,
            cacheEnabledProvider = cacheEnabledProvider,
            fillSourceNotifier = fillSourceNotifier,
            maxConcurrentLoads = maxConcurrentLoads,
            preloadConfig = preloadConfig,
            liveSettings = liveSettings,
        )

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            // Forwarding in the setter keeps the getter and the inner manager consistent;
            // assigning fullscreenAdManager.listener directly would leave this field stale.
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // Readiness is decided entirely by the inner manager.
    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) =
        fullscreenAdManager.setExtraParameter(key, value)

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement = placement, customData = customData)
    }

    // Only the inner manager is torn down; the listener fields stored here are not reset.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
