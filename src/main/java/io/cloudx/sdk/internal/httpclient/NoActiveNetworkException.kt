package io.cloudx.sdk.internal.httpclient

/** The resolver could not be asked because the device has no active network. */
internal class NoActiveNetworkException(message: String) : DnsUnavailableException(message)
