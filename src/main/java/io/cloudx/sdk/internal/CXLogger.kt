/*
 * Builds a component's logger, tagged with the CloudX prefix and the component name, e.g.
 * CloudX:CXAdLoader.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

internal object CXLogger {
    /** A logger whose lines are tagged with the SDK prefix and [name]. */
    fun forComponent(name: String): CloudXLogger = CloudXLogger("CloudX:$name")
}
