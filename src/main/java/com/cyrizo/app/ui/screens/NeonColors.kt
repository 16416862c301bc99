package com.cyrizo.app.ui.screens

import androidx.compose.ui.graphics.Color
import com.cyrizo.app.ui.theme.CyriZoSkin

// Fixed neon label tints for the watchdog alert actions, taken from the skins' own neon tones so
// they match the palette whichever skin is active: red to stop or freeze, gold for the default
// three-strike rule, cyan to exempt.
val NeonRed: Color = CyriZoSkin.RED.neonPrimary
val NeonGold: Color = CyriZoSkin.YELLOW.neonPrimary
val Cyan: Color = CyriZoSkin.BLUE.neonPrimary
