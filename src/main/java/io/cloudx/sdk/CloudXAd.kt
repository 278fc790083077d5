package io.cloudx.sdk

/** The ad that listener calls are about. */
data class CloudXAd(
    val networkName: String,
    val revenue: Double,
)
