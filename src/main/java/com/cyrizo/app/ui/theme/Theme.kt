/*
 * Builds the app's Material 3 theme from a skin and a dark flag. Fixed dark and light base schemes
 * and one shared type scale are defined once. CyriZoTheme copies the base scheme for the chosen
 * mode and overrides its accent roles with skin colours. It then provides the skin and the dark
 * flag as composition locals around a MaterialTheme that wraps the content. Composables inside
 * read colours and text styles from MaterialTheme, and the skin or mode from the locals.
 */
package com.cyrizo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Base dark scheme; CyriZoTheme replaces primary, onPrimary, secondary and outline per skin.
 */
private val DarkColors = darkColorScheme(
    primary            = OneUiColors.accentBlue,
    onPrimary          = Color.White,
    surface            = OneUiColors.DarkCard,
    surfaceVariant     = OneUiColors.DarkCardAlt,
    background         = OneUiColors.DarkCanvas,
    onBackground       = OneUiColors.DarkOnSurface,
    onSurface          = OneUiColors.DarkOnSurface,
    onSurfaceVariant   = OneUiColors.DarkOnSurfaceMuted,
    outline            = OneUiColors.DarkOutline,
)

/**
 * Light base with the same roles as the dark one; CyriZoTheme always replaces its accentBlue
 * primary with lightAccent.
 */
private val LightColors = lightColorScheme(
    primary            = OneUiColors.accentBlue,
    onPrimary          = Color.White,
    surface            = OneUiColors.LightCard,
    surfaceVariant     = OneUiColors.LightCardAlt,
    background         = OneUiColors.LightCanvas,
    onBackground       = OneUiColors.LightOnSurface,
    onSurface          = OneUiColors.LightOnSurface,
    onSurfaceVariant   = OneUiColors.LightOnSurfaceMuted,
    outline            = OneUiColors.LightOutline,
)

/**
 * One type scale serves both modes; roles not set here keep Material 3's default styles.
 */
private val OneUiTypography = Typography(
    headlineMedium = TextStyle(
        fontSize      = 26.sp,
        fontWeight    = FontWeight.SemiBold,
        letterSpacing = (-0.3f).sp,
        lineHeight    = 32.sp,
    ),
    titleLarge = TextStyle(
        fontSize   = 19.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 25.sp,
    ),
    titleMedium = TextStyle(
        fontSize   = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontSize   = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontSize      = 12.sp,
        fontWeight    = FontWeight.SemiBold,
        letterSpacing = 0.2.sp,
        lineHeight    = 16.sp,
    ),
)

/**
 * Readers outside CyriZoTheme get true, the same as its darkTheme default.
 */
val LocalIsDarkTheme = compositionLocalOf { true }

@Composable
fun CyriZoTheme(
    skin: CyriZoSkin = CyriZoSkin.BLUE,
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Text on primary uses the dark canvas colour for the WHITE and YELLOW skins and white for
    // every other skin.
    val dynamicDark = DarkColors.copy(
        primary = skin.neonPrimary,
        onPrimary = if (skin == CyriZoSkin.WHITE || skin == CyriZoSkin.YELLOW) OneUiColors.DarkCanvas else Color.White,
        secondary = skin.neonSecondary,
        outline = skin.steelOutline,
    )
    // Light mode uses skin-tinted accents for each variant
    val lightAccent = when (skin) {
        // In light mode, WHITE and YELLOW get fixed accent tones instead of their neonSecondary.
        CyriZoSkin.WHITE  -> Color(0xFF334155)
        CyriZoSkin.YELLOW -> Color(0xFFB45309)
        else                -> skin.neonSecondary
    }
    // Unlike the dark copy, this one leaves outline at LightOutline and sets onPrimary to white
    // for every skin.
    val dynamicLight = LightColors.copy(
        primary   = lightAccent,
        onPrimary = Color.White,
        secondary = lightAccent,
    )
    // Providing darkTheme here lets content branch on the same flag that picks the colour scheme
    // below.
    CompositionLocalProvider(
        LocalCyriZoSkin provides skin,
        LocalIsDarkTheme provides darkTheme,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) dynamicDark else dynamicLight,
            typography  = OneUiTypography,
            content     = content,
        )
    }
}
