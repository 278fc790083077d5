/*
 * Wraps the adapter's load call in a suspending function, returning its result unchanged.
 */
package io.cloudx.sdk.internal.ads

internal suspend fun loadAdapterResult(adapter: AdWrapper) = adapter.load()
