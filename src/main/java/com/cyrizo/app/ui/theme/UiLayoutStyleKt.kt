@file:JvmName("UiLayoutStyleKt")

package com.cyrizo.app.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * Falls back to SETTINGS when no provider sets a layout style.
 */
val LocalUiLayoutStyle = compositionLocalOf { UiLayoutStyle.SETTINGS }
