package io.cloudx.sdk.internal.httpclient

internal class CXConnectionState {
    @Volatile
    var newConnection: Boolean? = null
    @Volatile
    private var stamped = false

    fun headerValue(): String = if (newConnection == false) CONNECTION_STATE_REUSED else CONNECTION_STATE_NEW

    @Synchronized
    fun consumeHeaderValue(): String {
        // The first call with an unknown state reports new. Later calls with an unknown state
        // report reused.
        val value = if (stamped && newConnection == null) CONNECTION_STATE_REUSED else headerValue()
        newConnection = null
        stamped = true
        return value
    }
}
