/*
 * Tests ConfigFieldPolicy, which compares two configs field by field and pins fields that need a
 * restart. diff returns sorted lists of live and restart-only field names and ignores metadata
 * such as serverTimeMs and rawJson. pinCold builds the config to use now by taking live fields
 * from the candidate and restart-only ones from the current config.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigFieldPolicyTest {
    private fun initData(appKey: String) = Bundle().apply { putString("appKey", appKey) }
    /**
     * Bidders differ only by the appKey in their init data and by the extras timeout, which
     * defaults to 1000 ms.
     */
    private fun bidder(appKey: String, timeoutMs: Long = 1000) =
        Config.Bidder(initData = initData(appKey), bidRequestExtrasTimeoutMs = timeoutMs)

    private val base = Config(
        accountId = "acc",
        country = "DE",
        bidders = mapOf(AdNetwork.Nefta to bidder("k1")),
        deviceConfig = Config.DeviceConfig(test = 0, debug = false, maxConcurrentLoadsPerAdUnit = 1),
    )

    @Test
    fun diffSortsLiveAndRestartOnlyChangesAndSkipsMetadata() {
        // country and sdkLogEndpointUrl are live and accountId needs a restart. deviceConfig
        // splits: its load-limit change lists deviceConfig as live, while its test flag lists
        // deviceConfig.test as restart-only.
        val changed = base.copy(
            country = "FR",
            sdkLogEndpointUrl = "https://log",
            serverTimeMs = 42,
            rawJson = "{}",
            accountId = "acc2",
            deviceConfig = base.deviceConfig.copy(test = 1, maxConcurrentLoadsPerAdUnit = 2),
        )
        assertEquals(
            ConfigDiff(
                live = listOf("country", "deviceConfig", "sdkLogEndpointUrl"),
                requiresRestart = listOf("accountId", "deviceConfig.test"),
            ),
            ConfigFieldPolicy.diff(base, changed),
        )
        // test/debug alone are restart-only.
        val debugOnly = base.copy(deviceConfig = base.deviceConfig.copy(debug = true))
        assertEquals(ConfigDiff(emptyList(), listOf("deviceConfig.debug")), ConfigFieldPolicy.diff(base, debugOnly))
    }

    @Test
    fun bidderChangesSplitBetweenLiveAndRestart() {
        // A new Bundle with the same contents counts as unchanged, so bidders are compared by
        // content.
        val sameContent = base.copy(bidders = mapOf(AdNetwork.Nefta to bidder("k1")))
        assertEquals(ConfigDiff(emptyList(), emptyList()), ConfigFieldPolicy.diff(base, sameContent))

        // New init data needs a restart and a new timeout is live. An added bidder is both, and
        // removing one is live only.
        val newInitData = base.copy(bidders = mapOf(AdNetwork.Nefta to bidder("k2")))
        assertEquals(ConfigDiff(emptyList(), listOf("bidders.initData")), ConfigFieldPolicy.diff(base, newInitData))

        val newTimeout = base.copy(bidders = mapOf(AdNetwork.Nefta to bidder("k1", timeoutMs = 500)))
        assertEquals(ConfigDiff(listOf("bidders"), emptyList()), ConfigFieldPolicy.diff(base, newTimeout))

        val added = base.copy(bidders = base.bidders + (AdNetwork.GoogleAdManager to bidder("g")))
        assertEquals(ConfigDiff(listOf("bidders"), listOf("bidders.added")), ConfigFieldPolicy.diff(base, added))
        assertEquals(ConfigDiff(listOf("bidders"), emptyList()), ConfigFieldPolicy.diff(added, base))
    }

    @Test
    fun pinColdKeepsTheRestartOnlyFieldsOfTheCurrentConfig() {
        val firstSeen = initData("first-seen")
        val candidate = base.copy(
            accountId = "other",
            country = "FR",
            mediators = listOf("m"),
            deviceConfig = Config.DeviceConfig(test = 1, debug = true, maxConcurrentLoadsPerAdUnit = 4),
            bidders = mapOf(AdNetwork.Nefta to bidder("k2", 500), AdNetwork.GoogleAdManager to bidder("g")),
        )

        // The third argument supplies init data for bidders the current config lacks.
        val pinned = ConfigFieldPolicy.pinCold(base, candidate, mapOf(AdNetwork.GoogleAdManager to firstSeen))

        // accountId and mediators stay as in base. country and the load limit come from the
        // candidate, and deviceConfig keeps base's test and debug values.
        assertEquals("acc", pinned.accountId)
        assertEquals(emptyList<String>(), pinned.mediators)
        assertEquals("FR", pinned.country)
        assertEquals(Config.DeviceConfig(test = 0, debug = false, maxConcurrentLoadsPerAdUnit = 4), pinned.deviceConfig)
        // Nefta keeps base's init data but takes the candidate's 500 ms timeout. GoogleAdManager
        // gets firstSeen rather than the candidate's "g" init data.
        assertEquals(base.bidders.getValue(AdNetwork.Nefta).initData, pinned.bidders.getValue(AdNetwork.Nefta).initData)
        assertEquals(500L, pinned.bidders.getValue(AdNetwork.Nefta).bidRequestExtrasTimeoutMs)
        assertEquals(firstSeen, pinned.bidders.getValue(AdNetwork.GoogleAdManager).initData)
    }
}
