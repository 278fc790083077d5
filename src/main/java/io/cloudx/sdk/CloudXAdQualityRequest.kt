package io.cloudx.sdk

/** The loaded ad that a [CloudXAdQualityGate] is asked to judge. */
data class CloudXAdQualityRequest(
    val adUnitId: String,
    val networkName: String,
    val price: Double,
    val rank: Int,
)
