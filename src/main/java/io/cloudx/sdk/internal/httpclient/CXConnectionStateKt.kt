@file:JvmName("CXConnectionStateKt")

package io.cloudx.sdk.internal.httpclient

import okhttp3.Request

internal const val HEADER_CONNECTION_STATE = "X-CloudX-Conn"

internal const val CONNECTION_STATE_NEW = "new"

internal const val CONNECTION_STATE_REUSED = "reused"

internal fun Request.Builder.markInternal(): Request.Builder = tag(CXConnectionState::class.java, CXConnectionState())

/**
 * Tagged requests get a fresh, unstamped CXConnectionState instead of sharing the old one.
 * Untagged requests are returned unchanged.
 */
internal fun Request.withFreshConnectionState(): Request =
    if (tag(CXConnectionState::class.java) != null) newBuilder().markInternal().build() else this
