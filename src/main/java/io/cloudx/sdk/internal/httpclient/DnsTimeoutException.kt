package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/** The lookup got no answer in time. */
internal class DnsTimeoutException(message: String) : UnknownHostException(message)
