/*
 * Compares config values by content, recursing into Bundles, object arrays, lists and maps, so
 * nested containers match element by element.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle

/**
 * Structural equality for config values: Bundles (which only compare by identity), arrays, lists
 * and maps are compared by content, recursively.
 */
object ConfigEquality {
    fun deepEquals(a: Any?, b: Any?): Boolean = when {
        a === b -> true
        a == null || b == null -> false
        // Bundles match only with the same key set and deep-equal values under every key.
        a is Bundle && b is Bundle ->
            a.keySet() == b.keySet() && a.keySet().all { deepEquals(a.get(it), b.get(it)) }
        // An array and a list with the same items are not equal, because they fall through to the
        // last branch.
        a is Array<*> && b is Array<*> -> contentEquals(a.asList(), b.asList())
        a is List<*> && b is List<*> -> contentEquals(a, b)
        a is Map<*, *> && b is Map<*, *> ->
            a.keys == b.keys && a.keys.all { deepEquals(a[it], b[it]) }
        // Primitive arrays compare by content; anything else by equals.
        else -> java.util.Objects.deepEquals(a, b)
    }

    private fun contentEquals(a: List<*>, b: List<*>): Boolean =
        a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
}
