/*
 * Either a value or a CloudXError; the extensions below wrap a value, an error or an error code
 * into the matching case.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /**
     * Null for Success, letting callers read the error code without a cast.
     */
    fun failureOrNull(): CloudXError? = (this as? Failure)?.error
}

internal fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

internal fun CloudXError.toFailure(): CXResult<Nothing> = CXResult.Failure(this)

internal fun CloudXErrorCode.toFailure(message: String? = null): CXResult<Nothing> =
    toCloudXError(message).toFailure()
