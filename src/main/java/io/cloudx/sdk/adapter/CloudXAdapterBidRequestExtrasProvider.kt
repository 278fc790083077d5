/*
 * Adapters implement this to add string key-value pairs to bid requests; the call may suspend.
 */
package io.cloudx.sdk.adapter

/**
 * Implemented by an adapter whose network wants extras (such as its bid token) in each bid request.
 */
interface CloudXAdapterBidRequestExtrasProvider {
    suspend fun getBidRequestExtras(): Map<String, String>
}
