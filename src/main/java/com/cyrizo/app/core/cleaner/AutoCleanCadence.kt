/*
 * Scheduling intervals for automatic cleaning, each pairing a label with days.
 */
package com.cyrizo.app.core.cleaner

enum class AutoCleanCadence(val label: String, val days: Long) {
    DAILY("Daily", 1L),
    WEEKLY("Weekly", 7L),
    MONTHLY("Monthly", 30L)
}
