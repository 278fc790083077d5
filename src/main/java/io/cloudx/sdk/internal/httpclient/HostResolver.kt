/*
 * Turns a hostname into its addresses, leaving the lookup path to each implementation.
 */
package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

internal interface HostResolver {
    /** The addresses of [hostname]; throws UnknownHostException (or a subclass) when it has none. */
    fun resolve(hostname: String): List<InetAddress>
}
