/*
 * One adapter's ad: load reports an error or success, and destroy releases it.
 */
package io.cloudx.sdk.internal.ads

/** An ad network adapter's ad. */
internal interface AdWrapper {
    suspend fun load(): AdWrapperLoadResult
    fun destroy()
}
