/*
 * Receives a call for each ad that reports paid revenue.
 */
package io.cloudx.sdk

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}
