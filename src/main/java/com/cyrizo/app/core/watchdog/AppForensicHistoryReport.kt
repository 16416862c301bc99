package com.cyrizo.app.core.watchdog

/**
 * Top-level app forensics report. Totals are precomputed when the report is built.
 */
data class AppForensicHistoryReport(
    val apps: List<AppForensicStat>,
    val totalScreenOnMs: Long,
    val totalBackgroundMs: Long,
    val totalDataBytes: Long,
    /** True if any battery contribution readings were parsed. */
    val hasPowerData: Boolean,
)
