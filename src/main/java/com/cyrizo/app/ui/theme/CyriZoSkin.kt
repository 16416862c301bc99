package com.cyrizo.app.ui.theme

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.cyrizo.app.R
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.widget.CyriZoStatusWidget

/**
 * Available color skins + dynamic launcher icon aliases.
 *
 * - The user picks a skin. We persist the choice, apply it to the launcher icon
 *   (via PackageManager component enable/disable aliases), and also update any
 *   placed home-screen widgets.
 *
 * The chosen alias is enabled and all other aliases are disabled,
 * so the launcher shows the chosen icon.
 */
enum class CyriZoSkin(
    val displayName: String,
    val neonPrimary: Color,
    val neonSecondary: Color,
    val steelOutline: Color,
    val uLetterTint: Color,
    val emblemResId: Int,
    val aliasClassName: String
) {
    // --- Blue ---
    BLUE(
        displayName = "Blue",
        neonPrimary = Color(0xFF22D3EE),
        neonSecondary = Color(0xFF2D74F5),
        steelOutline = Color(0xFF263449),
        uLetterTint = Color(0xFF93C5FD),
        emblemResId = R.drawable.cyrizo_emblem_blue,
        aliasClassName = "com.cyrizo.app.MainActivityBlue"
    ),

    // --- Green ---
    GREEN(
        displayName = "Green",
        neonPrimary = Color(0xFF22C55E),
        neonSecondary = Color(0xFF10B981),
        steelOutline = Color(0xFF1E3A2F),
        uLetterTint = Color(0xFF86EFAC),
        emblemResId = R.drawable.cyrizo_emblem_green,
        aliasClassName = "com.cyrizo.app.MainActivityGreen"
    ),

    // --- Red ---
    RED(
        displayName = "Red",
        neonPrimary = Color(0xFFEF4444),
        neonSecondary = Color(0xFFDC2626),
        steelOutline = Color(0xFF422226),
        uLetterTint = Color(0xFFFCA5A5),
        emblemResId = R.drawable.cyrizo_emblem_red,
        aliasClassName = "com.cyrizo.app.MainActivityRed"
    ),

    // --- Yellow ---
    YELLOW(
        displayName = "Yellow",
        neonPrimary = Color(0xFFFACC15),
        neonSecondary = Color(0xFFF59E0B),
        steelOutline = Color(0xFF423A1E),
        uLetterTint = Color(0xFFFDE047),
        emblemResId = R.drawable.cyrizo_emblem_yellow,
        aliasClassName = "com.cyrizo.app.MainActivityYellow"
    ),

    // --- White ---
    WHITE(
        displayName = "White",
        neonPrimary = Color(0xFFF8FAFC),
        neonSecondary = Color(0xFFCBD5E1),
        steelOutline = Color(0xFF334155),
        uLetterTint = Color(0xFFFFFFFF),
        emblemResId = R.drawable.cyrizo_emblem_white,
        aliasClassName = "com.cyrizo.app.MainActivityWhite"
    );

    /**
     * The skin that follows this one in declaration order; WHITE wraps round to BLUE.
     */
    val switchActionLabel: String
        get() = entries[(ordinal + 1) % entries.size].displayName

    /**
     * One symbol per skin, drawn on the selected swatch and the skin button, so the choice also
     * reads without its colour.
     */
    fun skinIcon(): ImageVector = when (this) {
        BLUE   -> Icons.Rounded.WaterDrop
        GREEN  -> Icons.Rounded.Eco
        RED    -> Icons.Rounded.LocalFireDepartment
        YELLOW -> Icons.Rounded.WbSunny
        WHITE  -> Icons.Rounded.AcUnit
    }

    /**
     * The file and key are private to this companion, so the widget reads the skin only through
     * loadSaved.
     */
    companion object {
        private const val PREFS_NAME = "cyrizo_ui"
        private const val KEY_SKIN = "color_skin"

        /**
         * Falls back to BLUE when nothing is stored or the stored name matches no entry. The
         * choice is stored by constant name, so renaming a constant drops a user's saved skin.
         */
        fun loadSaved(context: Context): CyriZoSkin {
            val saved = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SKIN, BLUE.name)
            return CyriZoSkin.entries.firstOrNull { it.name == saved } ?: BLUE
        }

        /**
         * The choice is saved before the alias switch, so it is kept even if the switch throws.
         * apply() updates the in-memory preferences at once, so the widget refresh below already
         * sees the new skin.
         */
        fun saveAndApply(context: Context, skin: CyriZoSkin) {
            // 1) Persist
            context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SKIN, skin.name)
                .apply()

            // 2) Switch launcher icon by enabling the matching alias and disabling others.
            try {
                val pm = context.packageManager

                // Enable chosen alias
                val enableComp = ComponentName(context, skin.aliasClassName)
                // The chosen alias is enabled before the others are disabled, so at no step are
                // all aliases disabled at once. DONT_KILL_APP keeps the running process alive
                // while components change.
                pm.setComponentEnabledSetting(
                    enableComp,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )

                // Disable all others
                CyriZoSkin.entries
                    .filter { it != skin }
                    .forEach { other ->
                        pm.setComponentEnabledSetting(
                            ComponentName(context, other.aliasClassName),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }

                // Logged only after every alias call returned without throwing.
                AppLogger.i(AppLogger.Category.UI, "Applied color skin + dynamic launcher icon -> ${skin.displayName}")

                // 3) Update any placed widgets right away.
                CyriZoStatusWidget.refreshAll(context)

            } catch (t: Throwable) {
                // Any failure, including one from the widget refresh, is only logged. If an alias
                // call throws, the widgets are not refreshed, but the saved skin stays.
                AppLogger.e(AppLogger.Category.UI, "Launcher icon alias switch failed", t)
            }
        }
    }
}

/**
 * Used when no provider is set higher in the composition. It matches the BLUE fallback in
 * loadSaved.
 */
val LocalCyriZoSkin: ProvidableCompositionLocal<CyriZoSkin> = compositionLocalOf { CyriZoSkin.BLUE }
