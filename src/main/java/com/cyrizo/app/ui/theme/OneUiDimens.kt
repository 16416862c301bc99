/*
 * Fixed dp sizes for screen edge padding, card corners and padding, and gaps between sections and
 * items.
 */
package com.cyrizo.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object OneUiDimens {
    val screenHorizontalPadding: Dp = 16.dp
    val cardCornerRadius: Dp        = 22.dp
    val cardPadding: Dp             = 18.dp
    val sectionSpacing: Dp          = 14.dp
    val ItemSpacing: Dp             = 10.dp
}
