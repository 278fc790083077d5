/*
 * Tells the server, per internal request, whether that request went out on a newly opened
 * connection or a pooled one. One instance serves every call as both event listener and network
 * interceptor. The state lives in each request's CXConnectionState tag, so calls do not share it.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Stamps [HEADER_CONNECTION_STATE] on requests marked with markInternal(): as an event listener it
 * learns whether the call opened a new connection or took one from the pool, and as a network
 * interceptor it writes the header.
 */
internal class CXConnectionStateStamper : EventListener(), Interceptor {

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // Called only when a new connection is opened, so the call is marked new before
        // connectionAcquired runs.
        call.request().tag(CXConnectionState::class.java)?.newConnection = true
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        val state = call.request().tag(CXConnectionState::class.java) ?: return
        // A pooled connection skips connectStart, so the state is still null here and becomes
        // false.
        if (state.newConnection == null) state.newConnection = false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Network interceptors run after the connection is acquired, so the state is already set;
        // untagged requests pass through unchanged.
        val state = request.tag(CXConnectionState::class.java) ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().header(HEADER_CONNECTION_STATE, state.consumeHeaderValue()).build())
    }
}

/** The SDK's HTTP client, which stamps the connection state on internal requests. */
internal val CXHttpClient: OkHttpClient by lazy {
    val stamper = CXConnectionStateStamper()
    OkHttpClient.Builder().eventListener(stamper).addNetworkInterceptor(stamper).build()
}
