/*
 * Receives every fill of an ad unit; FullscreenAdManager calls it on each load that ends with an
 * ad.
 */
package io.cloudx.sdk.internal.ads.coordinator

/** Told, for each fill of an ad unit, whether it came from the cache or from a network load. */
internal interface FillSourceNotifier {
    fun onFill(adUnitId: String, fromCache: Boolean)
}
