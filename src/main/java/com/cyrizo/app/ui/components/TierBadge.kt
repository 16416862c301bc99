/*
 * Gives each tier the text and colour its badge shows, with colours taken from OneUiColors.
 */
package com.cyrizo.app.ui.components

import androidx.compose.ui.graphics.Color
import com.cyrizo.app.ui.theme.OneUiColors

enum class TierBadge(val label: String, val color: Color) {
    REGULAR("FREE", OneUiColors.statusNominal),
    PRO("PRO", OneUiColors.proBadge),
    MAX("MAX", OneUiColors.maxBadge)
}
