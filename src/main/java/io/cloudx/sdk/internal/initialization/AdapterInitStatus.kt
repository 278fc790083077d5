/*
 * An adapter's init stage: NotStarted until started, then Initializing, then Ready or Failed.
 */
package io.cloudx.sdk.internal.initialization

enum class AdapterInitStatus {
    NotStarted,
    Initializing,
    Ready,
    Failed,
}
