package com.cyrizo.app.core.cleaner

/** Category a flagged photo falls into, with its display label. */
enum class SmartPhotoBucket(val label: String) {
    NEAR_DUPLICATES("Near-Duplicates"),
    BURST("Burst Shots"),
    BLURRY("Blurry"),
    /**
     * Changing a label alters only display text, not the constant's name.
     */
    BLANK("Blank / Pocket")
}
