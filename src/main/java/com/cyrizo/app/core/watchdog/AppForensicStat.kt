package com.cyrizo.app.core.watchdog

/**
 * Per-app usage stat row: foreground and background time, data usage,
 * estimated power and last-used time.
 */
data class AppForensicStat(
    val packageName: String,
    val appName: String,
    val uid: Int,
    val screenOnMs: Long,
    val backgroundServiceMs: Long,
    val wifiBytes: Long,
    val mobileBytes: Long,
    /** Estimated mAh for this UID, or null when unavailable. */
    val powerMah: Double?,
    /** How many timeline notes in the range mention this app (by package or label). */
    val heatOrAlertFlags: Int,
    /** Epoch ms of last use. */
    val lastUsedMs: Long,
    /** User's own note for the app, shown under its row; none is set by the engine. */
    val customTag: String? = null,
) {
    /**
     * Sums both transports, e.g. 3,000 wifi plus 2,000 mobile bytes gives 5,000 total bytes.
     */
    val totalDataBytes: Long get() = wifiBytes + mobileBytes
}
