package io.cloudx.sdk.internal.ads.coordinator

/** The in-session settings of an ad unit; carried to the ad managers. */
internal class AdUnitLiveSettings
