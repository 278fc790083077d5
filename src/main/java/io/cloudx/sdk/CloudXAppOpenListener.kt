/*
 * The callbacks of an app-open ad's life, from the load result through display, impression, click
 * and hide.
 */
package io.cloudx.sdk

interface CloudXAppOpenListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)

    /** [ad] is null when no ad was ready to show. */
    fun onAdDisplayFailed(ad: CloudXAd?, error: CloudXError)
    fun onAdImpression(ad: CloudXAd)
    fun onAdClicked(ad: CloudXAd)
    fun onAdHidden(ad: CloudXAd)
}
