package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict

// Coroutine body of evaluateAdQuality: the gate decides on the prepared request.
internal suspend fun evaluateAdQuality(
    gate: CloudXAdQualityGate,
    request: CloudXAdQualityRequest,
): CloudXAdQualityVerdict {
    // The gate may suspend while deciding; its verdict is returned to the caller unchanged.
    return gate.evaluate(request)
}
