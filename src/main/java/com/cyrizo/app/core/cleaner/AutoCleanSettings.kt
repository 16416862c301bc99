/*
 * Snapshot of auto-clean preferences that AutoCleanConfig loads and saves.
 */
package com.cyrizo.app.core.cleaner

data class AutoCleanSettings(
    val enabled: Boolean,
    val cadence: AutoCleanCadence,
    val minFreePercentThreshold: Int,
    val includeMaxCacheTrim: Boolean,
    val lastRunSummary: String
)
