/*
 * Tracks whether a tagged request went out on a new or reused connection and turns that into the
 * X-CloudX-Conn header value; markInternal attaches a fresh state, and withFreshConnectionState
 * swaps in a new one on requests that already carry a tag.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Request

internal class CXConnectionState {
    @Volatile
    var newConnection: Boolean? = null
    @Volatile
    private var stamped = false

    fun headerValue(): String = if (newConnection == false) CONNECTION_STATE_REUSED else CONNECTION_STATE_NEW

    @Synchronized
    fun consumeHeaderValue(): String {
        // After the first consume, an unknown state reads as reused; before it, an unknown state
        // reads as new.
        val value = if (stamped && newConnection == null) CONNECTION_STATE_REUSED else headerValue()
        // Reset so that each connection report is consumed only once.
        newConnection = null
        stamped = true
        return value
    }
}

internal const val HEADER_CONNECTION_STATE = "X-CloudX-Conn"

internal const val CONNECTION_STATE_NEW = "new"

internal const val CONNECTION_STATE_REUSED = "reused"

internal fun Request.Builder.markInternal(): Request.Builder = tag(CXConnectionState::class.java, CXConnectionState())

internal fun Request.withFreshConnectionState(): Request =
    if (tag(CXConnectionState::class.java) != null) newBuilder().markInternal().build() else this
