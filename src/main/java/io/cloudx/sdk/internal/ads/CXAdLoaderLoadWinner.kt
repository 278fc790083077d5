package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import kotlin.time.measureTimedValue

/**
 * Load the first winning bid from [auction] by trying its bids in order until one
 * loads and is not blocked by the ad-quality gate.
 *
 * Failure handling:
 * - Load failure: the error is reported via [notifyBidError], the bid is added to the
 *   `outcomes` list, and the next bid is tried.
 * - Ad-quality block: the loaded ad is destroyed, the bid is reported and added to
 *   `outcomes`, and the next bid is tried.
 * - AppLovin Waterfall failure after the network request started: the bid is
 *   reported, `outcomes` receives the bid, the remaining bids are passed to
 *   [notifyLosers], and no further bids are tried.
 */
internal suspend fun <T> CXAdLoader<T>.loadWinner(
    coroutineScope: CoroutineScope,
    auction: Auction,
): CXResult<LoadedAd> {
    val bids = auction.bids
    if (bids.isEmpty()) {
        // An empty auction fails at once, without reporting any bid as winner, loser or error.
        return CloudXErrorCode.NO_FILL.toFailure("No bids to load")
    }
    // Snapshot of the app-background state at the start of loading, passed to notifyWinner.
    val backgroundMarkerAtStart = AppBackgroundLatch.mark()
    var lastError: CloudXError? = null
    var shouldStop = false
    // Bids that failed to load or were blocked by the ad-quality gate.
    val outcomes = mutableListOf<Bid>()

    for ((idx, bid) in bids.withIndex()) {
        // This throws if the scope is cancelled, so no further adapter is created after
        // cancellation.
        coroutineScope.ensureActive()
        val (attemptResult, duration) = measureTimedValue {
            createAndLoadAdapter(auction, bid)
        }
        val loadResult = attemptResult.result
        val error = loadResult.failureOrNull()
        val gateWaitMs = attemptResult.gateWaitMs

        // Load time is reported without the ad-quality gate's wait, so gate evaluation is not
        // counted as network load time.
        trackAdapterLoad(
            auction,
            bid,
            loadDurationExcludingGate(duration, gateWaitMs),
            error,
            remainingLoadBudgetMs(auction, gateWaitMs)
        )

        when (loadResult) {
            is CXResult.Success -> {
                val loadedAd = loadResult.value
                logger.i("Loaded: ${bid.adNetwork.networkName} (rank=${bid.rank})")
                // Without a configured gate every loaded ad is allowed.
                val verdict = if (adQualityGateProvider() == null) {
                    CloudXAdQualityVerdict.Allowed
                } else {
                    evaluateAdQuality(loadedAd, auction, bid)
                }
                if (verdict is CloudXAdQualityVerdict.Blocked) {
                    logger.i("Ad-quality blocked: ${bid.adNetwork.networkName} (${verdict.reason})")
                    // The holder is notified before the wrapper is destroyed, and the blocked ad
                    // is never returned.
                    AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
                    loadedAd.wrapper.destroy()
                    // Continue to the next bid.
                    outcomes += bid
                    val blockedError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
                    lastError = blockedError
                    notifyBidError(auction, bid, blockedError)
                    continue
                }

                // Bids after the winner; the bids before it are already in outcomes.
                val rest = bids.drop(idx + 1)
                registerBidOutcomes(auction, bid, outcomes, rest)
                // The telemetry from notifyWinner is attached to the returned copy of the loaded
                // ad.
                val telemetry = notifyWinner(auction, bid, backgroundMarkerAtStart)
                notifyLosers(auction, rest)
                return loadedAd.copy(telemetry = telemetry).toSuccess()
            }

            is CXResult.Failure -> {
                val error = loadResult.error
                logger.w("Failed: ${bid.adNetwork.networkName} (rank=${bid.rank})")
                lastError = error
                outcomes += bid
                notifyBidError(auction, bid, error)
                // Once an AppLovin Waterfall request has started, the remaining bids are
                // reported as losers and no further bids are tried.
                if (bid.adNetwork == AdNetwork.AppLovinWaterfall && attemptResult.networkRequestStarted) {
                    // Only the bids after this one are reported as losers, and the loop ends
                    // below.
                    notifyLosers(auction, bids.drop(idx + 1))
                    shouldStop = true
                }
            }
        }
        if (shouldStop) break
    }
    // Surface the failure itself when only one bid was tried or loading stopped early;
    // otherwise report no fill.
    val tried = bids.size
    // With one bid or an early stop, the last load or block error is returned. Otherwise NO_FILL
    // is returned, with tried counting all bids.
    return if (tried == 1 || shouldStop) lastError?.toFailure() ?: CloudXErrorCode.NO_FILL.toFailure(
        "No fill - all $tried candidates failed to load"
    )
    else CloudXErrorCode.NO_FILL.toFailure(
        "No fill - all $tried candidates failed to load"
    )
}
