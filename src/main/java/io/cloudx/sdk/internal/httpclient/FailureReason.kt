/*
 * Why a lookup failed, set beside a FAILED outcome; otherwise null.
 */
package io.cloudx.sdk.internal.httpclient

internal enum class FailureReason {
    NO_ACTIVE_NETWORK,
    INTERRUPTED,
    RESOLVER_UNAVAILABLE,
    UNKNOWN,
}
