package com.cyrizo.app.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * Available navigation layout styles, each with a full and a short display label.
 */
enum class UiLayoutStyle(val label: String, val shortLabel: String) {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries.
     */
    SETTINGS(label = "Settings View",   shortLabel = "Settings"),
    DESKTOP (label = "Desktop Icons",   shortLabel = "Desktop"),
}

/**
 * Falls back to SETTINGS when no provider sets a layout style.
 */
val LocalUiLayoutStyle = compositionLocalOf { UiLayoutStyle.SETTINGS }
