package com.cyrizo.app.core.watchdog

/**
 * Each label is display text, separate from the metric the constant sorts by.
 */
enum class AppHistorySort(val label: String) {
    /** Total foreground time. */
    MOST_USED("Most Used"),
    /** Wifi + mobile bytes. */
    MOST_DATA("Most Data"),
    /** Estimated power in mAh. */
    MOST_POWER("Power"),
    /** Background services time. */
    BACKGROUND("Screen-Off"),
}
