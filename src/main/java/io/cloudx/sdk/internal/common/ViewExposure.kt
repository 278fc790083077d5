/*
 * Pairs a view's exposed percentage with its visible rectangle; None means zero exposure.
 */
package io.cloudx.sdk.internal.common

data class ViewExposure(
    val exposedPercentage: Float,
    val visibleRectangle: ViewExposureRectangle,
) {
    companion object {
        val None = ViewExposure(0f, ViewExposureRectangle.None)
    }
}
