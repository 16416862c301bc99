@file:JvmName("CyriZoSkinKt")

package com.cyrizo.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Used when no provider is set higher in the composition. It matches the BLUE fallback in
 * loadSaved.
 */
val LocalCyriZoSkin: ProvidableCompositionLocal<CyriZoSkin> = compositionLocalOf { CyriZoSkin.BLUE }
