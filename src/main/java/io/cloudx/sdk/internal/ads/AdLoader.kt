/*
 * Loads one ad per call and returns it or a failure; the extras default to an empty map.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.util.CXResult

internal interface AdLoader<T> {
    /** Loads one ad through a bid request that carries [extraParameters]. */
    suspend fun load(extraParameters: Map<String, Any?> = emptyMap()): CXResult<T>
}
