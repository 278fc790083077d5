/*
 * Drives CXAdLoader.loadWinner over a ranked auction of stub app-open adapters. It checks which
 * bid wins, which adapters are made and destroyed, the telemetry, and the win and loss notices.
 * Each bid's notice URLs point at a local MockWebServer, so notices() reads the notices sent as
 * request paths. The loader's factory makes adapters in rank order and records them in adapters.
 * Their indexes match rank minus one only while each auction starts from an empty list.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.stubs.StubAppOpenAdapter
import io.cloudx.sdk.stubs.StubAppOpenAdapter.LoadBehaviour
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CXAdLoaderTest {
    /**
     * Receives the win and loss notices; it is started before and shut down after each test.
     */
    private val server = MockWebServer()
    private val adapters = mutableListOf<StubAppOpenAdapter>()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
        // The quality gate is global, so clearing it keeps one test's gate out of the next.
        AdQualityGateHolder.gate = null
    }

    /**
     * Price falls with rank: rank 1 costs 9.0 and rank 2 costs 8.0. Notices go to /win/<rank> and
     * /loss/<rank>.
     */
    private fun bid(rank: Int, network: AdNetwork = AdNetwork.Nefta) = Bid(
        network, rank, price = 10.0 - rank,
        winNoticeUrl = server.url("/win/$rank").toString(),
        lossNoticeUrl = server.url("/loss/$rank").toString(),
    )

    private fun loadWinner(
        bids: List<Bid>,
        behaviours: List<LoadBehaviour>,
        onCreate: () -> Unit = {},
    ): CXResult<LoadedAd> {
        // Behaviours are indexed by rank, so behaviours[0] drives the rank-1 adapter. The
        // bid-request lambda is never expected to run here, since the auction is passed in
        // directly.
        val loader = CXAdLoader<AdWrapper>("unit", AdapterReadinessRegistry(), { error("unused") }, { bid ->
            onCreate()
            StubAppOpenAdapter(bid, behaviours[bid.rank - 1]).also { adapters += it }
        })
        return runBlocking { loader.loadWinner(this, Auction(bids, loadBudgetMs = 5000)) }
    }

    /** The paths of the notices sent, in any order; waits for [count] and then checks there are no more. */
    private fun notices(count: Int): Set<String> {
        // One spare response is queued so that a further, unexpected notice is still answered and
        // then caught by the 300 ms check below.
        repeat(count + 1) { server.enqueue(MockResponse()) }
        val paths = (1..count).map { server.takeRequest(5, TimeUnit.SECONDS)!!.path!! }.toSet()
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        return paths
    }

    /**
     * Rank 1 fails before its request and rank 2 fills, so rank 3 never gets an adapter. That
     * leaves two adapters, the first destroyed, with loss notices for ranks 1 and 3 and a win for
     * rank 2.
     */
    @Test
    fun firstBidFailsSecondWinsAndEveryBidHearsItsOutcome() {
        val bids = listOf(bid(1), bid(2), bid(3))
        val result = loadWinner(bids, listOf(LoadBehaviour.FAIL_BEFORE_REQUEST, LoadBehaviour.FILL, LoadBehaviour.FILL))

        val loaded = (result as CXResult.Success).value
        assertEquals(bids[1], loaded.bid)
        assertSame(adapters[1], loaded.wrapper)
        assertEquals(LoadTelemetry(appWentToBackground = false), loaded.telemetry)
        assertEquals(2, adapters.size)
        assertTrue(adapters[0].destroyed)
        assertEquals(setOf("/loss/1", "/win/2", "/loss/3"), notices(3))
    }

    @Test
    fun telemetryTellsTheAppWentToBackgroundDuringTheLoad() {
        // The latch watches the application's activities. Pausing and stopping the only resumed
        // activity from inside the adapter factory puts the app in the background mid-load, which
        // the telemetry reports.
        AppBackgroundLatch.install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup()

        val result = loadWinner(listOf(bid(1)), listOf(LoadBehaviour.FILL), onCreate = { activity.pause().stop() })

        assertEquals(LoadTelemetry(appWentToBackground = true), (result as CXResult.Success).value.telemetry)
    }

    @Test
    fun blockedAdIsDestroyedAfterTheHolderIsToldAndTheNextBidIsTried() {
        // Each time the gate hears of a destroyed ad, this records whether that adapter was
        // already destroyed; [false] shows the gate is told before the destroy.
        val destroyedBeforeGateHeard = mutableListOf<Boolean>()
        AdQualityGateHolder.gate = object : CloudXAdQualityGate {
            override suspend fun evaluate(request: CloudXAdQualityRequest) =
                if (request.rank == 1) CloudXAdQualityVerdict.Blocked("bad creative") else CloudXAdQualityVerdict.Allowed

            override fun onAdDestroyed(request: CloudXAdQualityRequest) {
                destroyedBeforeGateHeard += adapters[request.rank - 1].destroyed
            }
        }

        // Rank 1 fills but is blocked, so rank 2 is tried and wins; the blocked bid still gets a
        // loss notice.
        val result = loadWinner(listOf(bid(1), bid(2)), listOf(LoadBehaviour.FILL, LoadBehaviour.FILL))

        assertSame(adapters[1], (result as CXResult.Success).value.wrapper)
        assertEquals(listOf(false), destroyedBeforeGateHeard)
        assertTrue(adapters[0].destroyed)
        assertFalse(adapters[1].destroyed)
        assertEquals(setOf("/loss/1", "/win/2"), notices(2))
    }

    @Test
    fun emptyAuctionAndAllFailingBidsEndInNoFillOrTheOneError() {
        // An empty auction makes no adapter and ends in NO_FILL.
        assertEquals(CloudXErrorCode.NO_FILL, loadWinner(emptyList(), emptyList()).failureOrNull()?.code)

        // Two bids that both fail end in NO_FILL, whereas a lone failing bid gives
        // ADAPTER_LOAD_FAILED.
        val twoFail = loadWinner(listOf(bid(1), bid(2)), listOf(LoadBehaviour.FAIL_AFTER_REQUEST, LoadBehaviour.FAIL_BEFORE_REQUEST))
        assertEquals(CloudXErrorCode.NO_FILL, twoFail.failureOrNull()?.code)

        adapters.clear()
        val oneFails = loadWinner(listOf(bid(1)), listOf(LoadBehaviour.FAIL_BEFORE_REQUEST))
        assertEquals(CloudXErrorCode.ADAPTER_LOAD_FAILED, oneFails.failureOrNull()?.code)
        // Three notices were sent: /loss/1 once in each of the two auctions and /loss/2 once. The
        // set therefore holds two paths.
        assertEquals(setOf("/loss/1", "/loss/2"), notices(3))
    }

    /**
     * An AppLovinWaterfall bid that fails after its request started ends the auction at once with
     * ADAPTER_LOAD_FAILED. Ranks 2 and 3 get no adapter, and all three bids get loss notices.
     */
    @Test
    fun appLovinWaterfallFailingAfterItsRequestStartedStopsTheAuction() {
        val bids = listOf(bid(1, AdNetwork.AppLovinWaterfall), bid(2), bid(3))
        val result = loadWinner(bids, listOf(LoadBehaviour.FAIL_AFTER_REQUEST, LoadBehaviour.FILL, LoadBehaviour.FILL))

        assertEquals(CloudXErrorCode.ADAPTER_LOAD_FAILED, result.failureOrNull()?.code)
        assertEquals(1, adapters.size)
        assertEquals(setOf("/loss/1", "/loss/2", "/loss/3"), notices(3))

        // Cleared so adapters[1] is the second run's rank-2 adapter. Failing before the request
        // lets the next bid win as usual.
        adapters.clear()
        val beforeRequest = loadWinner(bids.take(2), listOf(LoadBehaviour.FAIL_BEFORE_REQUEST, LoadBehaviour.FILL))
        assertSame(adapters[1], (beforeRequest as CXResult.Success).value.wrapper)
    }
}
