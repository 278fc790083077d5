/*
 * The reasons a load or show can fail, as reported to listeners.
 */
package io.cloudx.sdk

enum class CloudXErrorCode {
    NO_FILL,
    AD_QUALITY_BLOCKED,
    ADAPTER_LOAD_FAILED,
    AD_NOT_READY,
    SHOW_CONFIRMATION_TIMEOUT,
}
