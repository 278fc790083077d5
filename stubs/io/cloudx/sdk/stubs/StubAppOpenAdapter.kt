package io.cloudx.sdk.stubs

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdWrapperLoadResult
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.toCloudXError

/**
 * Stand-in for an ad network's app-open adapter, whose SDK is not here: it loads, or fails before
 * or after its network request, as [loadBehaviour] says, and a show emits what a network's ad
 * would (shown, impression, revenue, click, hidden), or nothing when [confirmsShow] is false.
 */
internal class StubAppOpenAdapter(
    bid: Bid,
    private val loadBehaviour: LoadBehaviour = LoadBehaviour.FILL,
    private val confirmsShow: Boolean = true,
) : AppOpenWrapper {

    enum class LoadBehaviour { FILL, FAIL_BEFORE_REQUEST, FAIL_AFTER_REQUEST }

    override val ad = CloudXAd(bid.adNetwork.networkName, bid.price)
    override var listener: ((AppOpenWrapperEvent) -> Unit)? = null

    var destroyed = false
        private set

    override suspend fun load(): AdWrapperLoadResult {
        val error = CloudXErrorCode.ADAPTER_LOAD_FAILED.toCloudXError("${ad.networkName}: no fill")
        return when (loadBehaviour) {
            LoadBehaviour.FILL -> AdWrapperLoadResult(error = null, networkRequestStarted = true)
            LoadBehaviour.FAIL_BEFORE_REQUEST -> AdWrapperLoadResult(error, networkRequestStarted = false)
            LoadBehaviour.FAIL_AFTER_REQUEST -> AdWrapperLoadResult(error, networkRequestStarted = true)
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        if (!confirmsShow) return
        val events = listOf(
            AppOpenWrapperEvent.Show(ad),
            AppOpenWrapperEvent.Impression(ad),
            AppOpenWrapperEvent.RevenuePaid(ad),
            AppOpenWrapperEvent.Click(ad),
            AppOpenWrapperEvent.Hide(ad),
        )
        events.forEach { listener?.invoke(it) }
    }

    override fun destroy() {
        destroyed = true
    }
}
