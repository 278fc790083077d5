/*
 * Lists the ad formats the SDK serves; app-open is the only one.
 */
package io.cloudx.sdk

enum class CloudXAdFormat {
    APP_OPEN,
}
