/*
 * A view's visible rectangle in window pixels; None is the all-zero rectangle at the origin.
 */
package io.cloudx.sdk.internal.common

/** The visible part of a view, in pixels of its window. */
data class ViewExposureRectangle(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    companion object {
        val None = ViewExposureRectangle(0, 0, 0, 0)
    }
}
