/*
 * A gate's answer: the ad is allowed, or it is blocked with a reason.
 */
package io.cloudx.sdk

sealed class CloudXAdQualityVerdict {
    object Allowed : CloudXAdQualityVerdict()
    data class Blocked(val reason: String) : CloudXAdQualityVerdict()
}
