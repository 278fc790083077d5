/*
 * Checks that BuildInfoProviderImpl reports Build fields live and derives a numeric SDK version
 * code.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BuildInfoProviderImplTest {
    private val provider: BuildInfoProvider = BuildInfoProviderImpl()

    @Test
    fun readsTheDeviceBuildOnEachAccessAndEncodesTheSdkVersion() {
        assertEquals(35, provider.sdkInt)
        assertEquals(Build.VERSION.RELEASE, provider.versionRelease)
        // These are set after the provider was built, so matching values show it reads Build on
        // each access.
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Rocket 2")
        assertEquals("Acme", provider.manufacturer)
        assertEquals("Rocket 2", provider.model)

        // The code is major*1,000,000 + minor*1,000 + patch; for example, 1.2.3 gives 1002003.
        val (major, minor, patch) = provider.sdkVersion.split(".").map(String::toInt)
        assertEquals(major * 1_000_000 + minor * 1000 + patch, provider.sdkVersionCode)
    }
}
