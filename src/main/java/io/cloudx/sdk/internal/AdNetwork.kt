/*
 * Networks known to the SDK; networkName is the string shown in logs and in quality-gate requests.
 */
package io.cloudx.sdk.internal

/**
 * The ad networks that bids, adapters and bidder settings are keyed by.
 */
enum class AdNetwork(val networkName: String) {
    AppLovinWaterfall("AppLovinWaterfall"),
    GoogleAdManager("GoogleAdManager"),
    Nefta("Nefta"),
}
