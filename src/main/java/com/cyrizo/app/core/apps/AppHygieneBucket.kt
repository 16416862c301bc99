package com.cyrizo.app.core.apps

/** Hygiene-focused buckets for the user app grid. */
enum class AppHygieneBucket(val label: String) {
    ALL("All Apps"),
    /**
     * Matches only apps whose merged last-used timestamp is zero.
     */
    NEVER_OPENED("No Recorded Use"),
    UNTOUCHED_90D("Untouched 3m+"),
    BIGGEST("Biggest"),
    RECENTLY_INSTALLED("Newest"),
    MOST_USED("Most Used")
}
