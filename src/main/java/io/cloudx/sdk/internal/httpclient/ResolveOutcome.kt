/*
 * How one lookup ended, recorded separately for the system and upstream resolvers.
 */
package io.cloudx.sdk.internal.httpclient

internal enum class ResolveOutcome {
    ANSWERED,
    NXDOMAIN,
    TIMEOUT,
    FAILED,
    UNAVAILABLE,
}
