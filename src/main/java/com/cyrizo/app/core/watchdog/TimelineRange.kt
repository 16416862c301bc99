/*
 * Named timeline spans with labels and lengths in milliseconds; ALL has null length.
 */
package com.cyrizo.app.core.watchdog

enum class TimelineRange(val label: String, val durationMs: Long?) {
    DAY("24 Hours", 24 * 60 * 60 * 1000L),
    WEEK("7 Days", 7 * 24 * 60 * 60 * 1000L),
    MONTH("30 Days", 30 * 24 * 60 * 60 * 1000L),
    ALL("All Time", null)
}
