package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/** The resolver could not be asked; the cause, if any, says why. */
internal open class DnsUnavailableException(message: String) : UnknownHostException(message)
