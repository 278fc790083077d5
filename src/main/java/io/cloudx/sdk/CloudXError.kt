/*
 * An error code with an optional message, plus a shorthand for building one from a code.
 */
package io.cloudx.sdk

data class CloudXError(
    val code: CloudXErrorCode,
    val message: String? = null,
)

fun CloudXErrorCode.toCloudXError(message: String? = null): CloudXError = CloudXError(this, message)
