package com.cyrizo.app.core.watchdog

/**
 * Summary crash info for a single app.
 */
data class AppCrashSummary(
    val packageName: String,
    val appLabel: String,
    /** Total crash count */
    val totalCrashes: Int,
    /** Crash count in the last 2 hours */
    val recent2hCrashes: Int,
    /** Timestamp of the most recent crash event (epoch ms) */
    val lastCrashMs: Long,
    /** Raw timestamp string from the last crash event */
    val lastCrashRawTs: String,
    /** Average interval between crashes in minutes, if known */
    val avgIntervalMinutes: Int?,
    /** Last known crash reason text */
    val lastReason: String?
) {
    /** Name of the exported report of this app's latest crash (one file per app, rewritten each scan). */
    val lastFileName: String get() = "crash_$packageName.txt"
}
