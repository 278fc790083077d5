package io.cloudx.sdk.internal.ads

/** What is known of the conditions an ad was loaded under. */
internal data class LoadTelemetry(
    val appWentToBackground: Boolean,
)
