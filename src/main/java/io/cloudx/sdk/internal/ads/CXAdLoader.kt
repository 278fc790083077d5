/*
 * Turns one load call into an auction and its winning ad: load() asks bidRequest for an Auction
 * built with the caller's extras and hands it, inside a coroutineScope, to loadWinner. The other
 * members are per-bid steps. createAndLoadAdapter waits on the readiness registry and then loads
 * one adapter, and the two budget helpers take that wait out of the timings. evaluateAdQuality
 * consults the app's gate, while the track, register and notify methods log outcomes and fire win
 * or loss notice URLs. Notices go out asynchronously through httpClient, which defaults to the
 * SDK's stamping OkHttp client.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.httpclient.CXHttpClient
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.coroutineScope
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.system.measureTimeMillis
import kotlin.time.Duration

/**
 * Loads the winner of the auction that [bidRequest] returns; the adapter for each bid comes from
 * [createAdapter], and each ad it loads is returned as [T].
 */
internal class CXAdLoader<T>(
    private val adUnitId: String,
    private val readinessRegistry: AdapterReadinessRegistry,
    private val bidRequest: suspend (extraParameters: Map<String, Any?>) -> Auction,
    private val createAdapter: (Bid) -> AdWrapper,
    private val httpClient: OkHttpClient = CXHttpClient,
    val adQualityGateProvider: () -> CloudXAdQualityGate? = { AdQualityGateHolder.gate },
) : AdLoader<T> {

    // Every line is tagged CloudX:CXAdLoader.
    val logger: CloudXLogger = CXLogger.forComponent("CXAdLoader")

    @Suppress("UNCHECKED_CAST")
    override suspend fun load(extraParameters: Map<String, Any?>): CXResult<T> = coroutineScope {
        // coroutineScope makes any coroutines loadWinner starts in it finish or be cancelled
        // before load returns, and cancelling the caller cancels them too; a Success yields the
        // winning LoadedAd's wrapper as T, and a Failure is returned as it is.
        when (val result = loadWinner(this, bidRequest(extraParameters))) {
            is CXResult.Success -> (result.value.wrapper as T).toSuccess()
            is CXResult.Failure -> result
        }
    }

    /** Waits for the bid's network init to conclude (that wait is gateWaitMs), then loads its adapter. */
    suspend fun createAndLoadAdapter(auction: Auction, bid: Bid): AdapterLoadAttempt {
        // Timed separately so callers can take this wait out of load durations and budgets; the
        // adapter is created only after the wait ends.
        val gateWaitMs = measureTimeMillis { readinessRegistry.awaitInitConcluded(bid.adNetwork) }
        val adapter = createAdapter(bid)
        val loadResult = loadAdapterResult(adapter)
        // On error the adapter is destroyed here and only the error is returned; on success the
        // adapter lives on inside LoadedAd together with its bid.
        val result = loadResult.error?.let { error ->
            adapter.destroy()
            error.toFailure()
        } ?: LoadedAd(adapter, bid).toSuccess()
        // networkRequestStarted is passed through whether the load succeeded or failed.
        return AdapterLoadAttempt(result, gateWaitMs, loadResult.networkRequestStarted)
    }

    // Example: a 1200ms load with a 300ms gate wait gives 900, and a gate wait longer than the
    // whole duration is clamped to 0 rather than going negative.
    fun loadDurationExcludingGate(duration: Duration, gateWaitMs: Long): Long =
        (duration.inWholeMilliseconds - gateWaitMs).coerceAtLeast(0)

    // Example: a 5000ms budget with 300ms spent waiting leaves 4700; the result never drops below
    // 0.
    fun remainingLoadBudgetMs(auction: Auction, gateWaitMs: Long): Long =
        (auction.loadBudgetMs - gateWaitMs).coerceAtLeast(0)

    // Only logs. With a null error the outcome reads loaded, otherwise failed with the error's
    // code and message, e.g. example-app-open: Nefta loaded in 900ms, 4100ms of 5000ms budget
    // left.
    fun trackAdapterLoad(auction: Auction, bid: Bid, durationMs: Long, error: CloudXError?, remainingBudgetMs: Long) {
        val outcome = error?.let { "failed (${it.code}: ${it.message})" } ?: "loaded"
        logger.i(
            "$adUnitId: ${bid.adNetwork.networkName} $outcome in ${durationMs}ms, " +
                "${remainingBudgetMs}ms of ${auction.loadBudgetMs}ms budget left"
        )
    }

    /** Records the request with the holder, so the gate hears when this ad is destroyed. */
    suspend fun evaluateAdQuality(loadedAd: LoadedAd, auction: Auction, bid: Bid): CloudXAdQualityVerdict {
        // With no gate set, every ad is Allowed and nothing is recorded; the provider is asked
        // again on each call, so a gate set later applies to later loads.
        val gate = adQualityGateProvider() ?: return CloudXAdQualityVerdict.Allowed
        // The request is built from the bid's fields, not from the loaded ad.
        val request = CloudXAdQualityRequest(adUnitId, bid.adNetwork.networkName, bid.price, bid.rank)
        // Recorded before the verdict is asked for, so a blocked ad is recorded too.
        AdQualityGateHolder.onJudged(loadedAd.wrapper, request)
        return evaluateAdQuality(gate, request)
    }

    // Logs a warning with the error code, then sends the bid's loss notice.
    fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        logger.w("$adUnitId: ${bid.adNetwork.networkName} lost on error ${error.code}")
        sendNotice(bid.lossNoticeUrl)
    }

    // Only logs counts, e.g. Nefta won after 1 failed, 0 of 2 bids not tried.
    fun registerBidOutcomes(auction: Auction, winner: Bid, outcomes: List<Bid>, rest: List<Bid>) {
        logger.i(
            "$adUnitId: ${winner.adNetwork.networkName} won after ${outcomes.size} failed, " +
                "${rest.size} of ${auction.bids.size} bids not tried"
        )
    }

    /** Sends the win notice and returns the load's telemetry. */
    fun notifyWinner(auction: Auction, bid: Bid, backgroundMarkerAtStart: Int): LoadTelemetry {
        // The win notice is queued first; backgroundMarkerAtStart is then compared with
        // AppBackgroundLatch's current count, so appWentToBackground is true if the app went to
        // the background at any point since that mark was taken.
        sendNotice(bid.winNoticeUrl)
        return LoadTelemetry(appWentToBackground = AppBackgroundLatch.wentToBackgroundSince(backgroundMarkerAtStart))
    }

    fun notifyLosers(auction: Auction, losers: List<Bid>) {
        // One notice per loser; a loser without a loss URL is skipped by sendNotice.
        losers.forEach { sendNotice(it.lossNoticeUrl) }
    }

    private fun sendNotice(url: String?) {
        // A null or unparsable URL sends nothing.
        val httpUrl = url?.toHttpUrlOrNull() ?: return
        // markInternal lets CXHttpClient's stamper add the connection-state header to this
        // request.
        val request = Request.Builder().url(httpUrl).markInternal().build()
        // enqueue runs the call on OkHttp's dispatcher, so the caller never waits for the notice,
        // and a failure is only logged, never retried.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logger.w("Notice failed: $httpUrl (${e.message})")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read, but the response must still be closed so its connection
                // is released.
                response.close()
            }
        })
    }
}
