/*
 * A FillSourceNotifier that ignores every fill, for when nothing needs the counts.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun onFill(adUnitId: String, fromCache: Boolean) {}
}
