package com.cyrizo.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shapes for plain Material cards and the controls inside them. Cards share OneUiCard's corner
 * radius, and controls the 14dp corner used by buttons and rows elsewhere.
 */
object OneUiComponentDims {
    val cardShape = RoundedCornerShape(OneUiDimens.cardCornerRadius)
    val componentShape = RoundedCornerShape(14.dp)
}

/**
 * Non-scaling sp: the size is divided by the user's font scale, so dense labels keep their size
 * and still fit their rows when the system font is enlarged.
 */
val Int.nsp: TextUnit
    @Composable
    get() = (this / LocalDensity.current.fontScale).sp
