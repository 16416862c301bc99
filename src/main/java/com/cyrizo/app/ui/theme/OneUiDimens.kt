package com.cyrizo.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared spacing constants in dp, so sizes scale with screen density.
 */
object OneUiDimens {
    val ScreenHorizontalPadding: Dp = 16.dp
    val CardCornerRadius: Dp        = 22.dp
    val CardPadding: Dp             = 18.dp
    val SectionSpacing: Dp          = 14.dp
    val ItemSpacing: Dp             = 10.dp
}
