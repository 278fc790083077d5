/*
 * Records, per ad wrapper, the request the gate judged, and hands that request back to the gate's
 * onAdDestroyed when the wrapper is destroyed.
 */
package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.internal.ads.AdWrapper
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the app's ad-quality gate and the ads it has judged, so that it can be told when one of
 * them is destroyed.
 */
internal object AdQualityGateHolder {
    @Volatile
    var gate: CloudXAdQualityGate? = null

    /**
     * Filled by CXAdLoader.evaluateAdQuality and emptied by FullscreenAdManager's destroyWrapper.
     */
    private val judged = ConcurrentHashMap<AdWrapper, CloudXAdQualityRequest>()

    fun onJudged(wrapper: AdWrapper, request: CloudXAdQualityRequest) {
        judged[wrapper] = request
    }

    fun notifyDestroyed(wrapper: AdWrapper) {
        // remove makes this fire at most once per judged ad; with no gate set, the entry is still
        // dropped.
        judged.remove(wrapper)?.let { gate?.onAdDestroyed(it) }
    }
}
