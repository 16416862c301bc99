package com.cyrizo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Opaque ARGB palette (leading 0xFF alpha). The Dark* and Light* groups build DarkColors and
 * LightColors, and skins override the accents.
 */
object OneUiColors {
    val accentBlue        = Color(0xFF22D3EE)
    val AccentSapphire    = Color(0xFF2D74F5)
    val AccentBlueSoft    = Color(0xFF13293D)
    val statusNominal     = Color(0xFF22C55E)
    val statusAttention   = Color(0xFFF59E0B)
    val statusCritical    = Color(0xFFEF4444)
    val proBadge          = Color(0xFF38BDF8)
    val maxBadge          = Color(0xFFA855F7)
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
    // Names the screens read for the same tones: a stable state shows in the nominal green, a
    // warning in the attention amber, an error in the critical red.
    val statusStable      = statusNominal
    val statusWarning     = statusAttention
    val ErrorRed          = statusCritical
    // Fixed text tones taken from the dark group, since the app starts dark; TextTertiary sits one
    // step below the muted tone for the least important lines.
    val OnSurface         = DarkOnSurface
    val OnSurfaceVariant  = DarkOnSurfaceMuted
    val TextTertiary      = Color(0xFF64748B)
}
