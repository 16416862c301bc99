package com.cyrizo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Opaque ARGB palette (leading 0xFF alpha). The Dark* and Light* groups build DarkColors and
 * LightColors, and skins override the accents.
 */
object OneUiColors {
    val AccentBlue        = Color(0xFF22D3EE)
    val AccentSapphire    = Color(0xFF2D74F5)
    val AccentBlueSoft    = Color(0xFF13293D)
    val StatusNominal     = Color(0xFF22C55E)
    val StatusAttention   = Color(0xFFF59E0B)
    val StatusCritical    = Color(0xFFEF4444)
    val ProBadge          = Color(0xFF38BDF8)
    val MaxBadge          = Color(0xFFA855F7)
    val DarkCanvas        = Color(0xFF06080D)
    val DarkCard          = Color(0xFF111622)
    val DarkCardAlt       = Color(0xFF192233)
    val DarkOnSurface     = Color(0xFFF1F5F9)
    val DarkOnSurfaceMuted = Color(0xFF94A3B8)
    val DarkOutline       = Color(0xFF263449)
    val LightCanvas       = Color(0xFFEEF2F7)
    val LightCard         = Color(0xFFFFFFFF)
    val LightCardAlt      = Color(0xFFE2E8F0)
    val LightOnSurface    = Color(0xFF0F172A)
    val LightOnSurfaceMuted = Color(0xFF475569)
    val LightOutline      = Color(0xFFCBD5E1)
}
