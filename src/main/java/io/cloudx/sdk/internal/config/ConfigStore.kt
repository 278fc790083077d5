/*
 * Keeps the config in force as one Snapshot; the field is volatile, so every thread sees a
 * replacement as a whole.
 */
package io.cloudx.sdk.internal.config

/**
 * Holds the config snapshot in force; a new config replaces [current] whole.
 */
class ConfigStore(config: Config) {
    @Volatile
    var current: Snapshot = Snapshot(config)

    data class Snapshot(val config: Config)
}
