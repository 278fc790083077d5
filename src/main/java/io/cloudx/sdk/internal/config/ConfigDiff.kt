package io.cloudx.sdk.internal.config

/** The changed field names of two configs: applied in session, and restart-only. */
data class ConfigDiff(
    val live: List<String>,
    val requiresRestart: List<String>,
)
