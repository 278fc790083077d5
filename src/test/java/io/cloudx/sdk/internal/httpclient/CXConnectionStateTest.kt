/*
 * Covers how CXHttpClient gives requests marked with markInternal a connection-state header: NEW
 * on a fresh connection and REUSED on a pooled one. It also covers how a CXConnectionState yields
 * that value.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CXConnectionStateTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Sends through the shared CXHttpClient and returns the header the server actually received,
     * or null.
     */
    private fun send(request: Request): String? {
        server.enqueue(MockResponse().setBody("ok"))
        CXHttpClient.newCall(request).execute().use { it.body!!.string() }
        return server.takeRequest().getHeader(HEADER_CONNECTION_STATE)
    }

    private fun marked() = Request.Builder().url(server.url("/notice")).markInternal().build()

    @Test
    fun markedRequestsAreStampedNewThenReusedAndUnmarkedOnesNot() {
        // Emptying the shared pool makes the first marked request open a new connection.
        CXHttpClient.connectionPool.evictAll()
        assertEquals(CONNECTION_STATE_NEW, send(marked()))
        assertEquals(CONNECTION_STATE_REUSED, send(marked()))
        assertNull(send(Request.Builder().url(server.url("/plain")).build()))
    }

    @Test
    fun unknownStateReportsNewOnlyOnTheFirstStamp() {
        // With no connection known, the first consume reports NEW and later ones report REUSED
        // until newConnection is set again.
        val state = CXConnectionState()
        assertEquals(CONNECTION_STATE_NEW, state.consumeHeaderValue())
        assertEquals(CONNECTION_STATE_REUSED, state.consumeHeaderValue())
        state.newConnection = true
        assertEquals(CONNECTION_STATE_NEW, state.consumeHeaderValue())
    }

    @Test
    fun freshConnectionStateReplacesTheTagOnlyOnMarkedRequests() {
        val request = marked()
        // Marked requests get a new state object; unmarked ones come back as the same instance.
        val fresh = request.withFreshConnectionState()
        assertNotSame(request.tag(CXConnectionState::class.java), fresh.tag(CXConnectionState::class.java))

        val plain = Request.Builder().url(server.url("/plain")).build()
        assertSame(plain, plain.withFreshConnectionState())
    }
}
