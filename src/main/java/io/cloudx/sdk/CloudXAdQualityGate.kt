/*
 * The app's own check on each loaded ad: evaluate may suspend, and onAdDestroyed defaults to doing
 * nothing.
 */
package io.cloudx.sdk

/**
 * Set by the app to judge each loaded ad before the SDK offers it.
 */
interface CloudXAdQualityGate {
    suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict

    /** The ad judged for [request] has been destroyed. */
    fun onAdDestroyed(request: CloudXAdQualityRequest) {}
}
