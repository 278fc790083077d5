/*
 * Checks when post-bid and the arbiter are on for an ad unit, and where its concurrent-load limit
 * comes from.
 */
package io.cloudx.sdk.internal.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigRulesTest {
    private val on = Config.AdUnit(postBidEnabled = true, arbiterEnabled = true)

    @Test
    fun postBidNeedsTheFlagAndARevenueEndpoint() {
        // A blank endpoint counts as missing, and the default AdUnit has both flags off.
        assertTrue(Config(sdkAdRevenueEndpointUrl = "https://rev").isPostBidEnabledFor(on))
        assertFalse(Config(sdkAdRevenueEndpointUrl = " ").isPostBidEnabledFor(on))
        assertFalse(Config(sdkAdRevenueEndpointUrl = "https://rev").isPostBidEnabledFor(Config.AdUnit()))
    }

    @Test
    fun arbiterNeedsTheFlagAndAnEndpoint() {
        // The arbiter likewise needs both its flag and a non-null endpoint.
        assertTrue(Config(arbiterEndpointUrl = "https://arb").isArbiterEnabledFor(on))
        assertFalse(Config(arbiterEndpointUrl = null).isArbiterEnabledFor(on))
        assertFalse(Config(arbiterEndpointUrl = "https://arb").isArbiterEnabledFor(Config.AdUnit()))
    }

    @Test
    fun maxConcurrentLoadsFallsFromAdUnitToDeviceToDefault() {
        val device3 = Config(deviceConfig = Config.DeviceConfig(maxConcurrentLoadsPerAdUnit = 3))
        // A limit of -1 on the ad unit counts as unset, so device3 supplies 3. With neither set,
        // the default applies.
        assertEquals(5, device3.resolveMaxConcurrentLoads(Config.AdUnit(maxConcurrentLoads = 5)))
        assertEquals(3, device3.resolveMaxConcurrentLoads(Config.AdUnit(maxConcurrentLoads = -1)))
        assertEquals(DEFAULT_MAX_CONCURRENT_LOADS, Config().resolveMaxConcurrentLoads(Config.AdUnit()))
    }
}
