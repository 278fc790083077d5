/*
 * Supplies device and SDK build details: device fields read the platform's Build constants on each
 * access, while the SDK and API version values are fixed literals.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal class BuildInfoProviderImpl : BuildInfoProvider {
    override val manufacturer: String get() = Build.MANUFACTURER
    override val model: String get() = Build.MODEL
    override val hardware: String get() = Build.HARDWARE
    override val versionRelease: String get() = Build.VERSION.RELEASE
    override val sdkInt: Int get() = Build.VERSION.SDK_INT
    override val sdkVersion: String get() = "4.9.0"
    /**
     * Nothing derives this from sdkVersion, so each literal is edited on its own.
     */
    override val sdkVersionCode: Int get() = 4009000
    override val adapterApiVersion: Int get() = 1
    override val mediatorApiVersion: Int get() = 1
}
