/*
 * Read-only facts about the device and the SDK build, as strings and integer versions.
 */
package io.cloudx.sdk.internal.buildinfo

/** The device's and the SDK's build facts. */
internal interface BuildInfoProvider {
    val manufacturer: String
    val model: String
    val hardware: String
    val versionRelease: String
    val sdkInt: Int
    val sdkVersion: String
    val sdkVersionCode: Int
    val adapterApiVersion: Int
    val mediatorApiVersion: Int
}
