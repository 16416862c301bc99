package com.cyrizo.app.core.watchdog

/** Time window for the app history view. */
enum class AppHistoryRange(val label: String, val durationMs: Long) {
    DAY("24 Hours", 24L * 60 * 60 * 1000),
    WEEK("7 Days", 7L * 24 * 60 * 60 * 1000),
    /**
     * The leading Long literal keeps the product from overflowing Int: 2,592,000,000 ms exceeds
     * Int.MAX_VALUE.
     */
    MONTH("30 Days", 30L * 24 * 60 * 60 * 1000),
}
