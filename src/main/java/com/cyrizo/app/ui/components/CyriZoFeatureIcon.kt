/*
 * Maps each feature to five bundled drawables, one per CyriZoSkin, and draws the one that matches
 * a given skin. Each enum entry holds its resource ids as private constructor fields in a fixed
 * blue, green, red, yellow, white order. resFor picks one of those fields by skin, and the
 * same-named composable passes the chosen id to painterResource and an Image. Nothing here reads
 * the current theme, so callers must supply the skin on every call.
 */
package com.cyrizo.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.cyrizo.app.R
import com.cyrizo.app.ui.theme.CyriZoSkin

/**
 * Handle for the bundled per-feature icon variants. Resolves to the
 * appropriate @DrawableRes based on the active CyriZoSkin — call sites
 * just pass the enum + the current skin and never deal with R.drawable
 * directly.
 */
enum class CyriZoFeatureIcon(
    @DrawableRes private val blue:   Int,
    @DrawableRes private val green:  Int,
    @DrawableRes private val red:    Int,
    @DrawableRes private val yellow: Int,
    @DrawableRes private val white:  Int
) {
    /**
     * Arguments are positional and must follow the constructor order blue, green, red, yellow,
     * white. Swapping two still compiles because all are Int, but that skin would then show the
     * wrong colour. Every one of the sixteen entries uses this layout, and a new entry needs five
     * drawables that exist, or its R references fail to compile.
     */
    HEALTH(
        R.drawable.ic_feat_health_blue,
        R.drawable.ic_feat_health_green,
        R.drawable.ic_feat_health_red,
        R.drawable.ic_feat_health_yellow,
        R.drawable.ic_feat_health_white
    ),
    LARGE_FILES(
        R.drawable.ic_feat_large_files_blue,
        R.drawable.ic_feat_large_files_green,
        R.drawable.ic_feat_large_files_red,
        R.drawable.ic_feat_large_files_yellow,
        R.drawable.ic_feat_large_files_white
    ),
    CORPSE_FINDER(
        R.drawable.ic_feat_corpse_finder_blue,
        R.drawable.ic_feat_corpse_finder_green,
        R.drawable.ic_feat_corpse_finder_red,
        R.drawable.ic_feat_corpse_finder_yellow,
        R.drawable.ic_feat_corpse_finder_white
    ),
    MAX_XRAY(
        R.drawable.ic_feat_max_xray_blue,
        R.drawable.ic_feat_max_xray_green,
        R.drawable.ic_feat_max_xray_red,
        R.drawable.ic_feat_max_xray_yellow,
        R.drawable.ic_feat_max_xray_white
    ),
    DUPLICATES(
        R.drawable.ic_feat_duplicates_blue,
        R.drawable.ic_feat_duplicates_green,
        R.drawable.ic_feat_duplicates_red,
        R.drawable.ic_feat_duplicates_yellow,
        R.drawable.ic_feat_duplicates_white
    ),
    SYSTEM_CLEANER(
        R.drawable.ic_feat_system_cleaner_blue,
        R.drawable.ic_feat_system_cleaner_green,
        R.drawable.ic_feat_system_cleaner_red,
        R.drawable.ic_feat_system_cleaner_yellow,
        R.drawable.ic_feat_system_cleaner_white
    ),
    QUICK_SWIPE(
        R.drawable.ic_feat_quick_swipe_blue,
        R.drawable.ic_feat_quick_swipe_green,
        R.drawable.ic_feat_quick_swipe_red,
        R.drawable.ic_feat_quick_swipe_yellow,
        R.drawable.ic_feat_quick_swipe_white
    ),
    BROWSERS(
        R.drawable.ic_feat_browsers_blue,
        R.drawable.ic_feat_browsers_green,
        R.drawable.ic_feat_browsers_red,
        R.drawable.ic_feat_browsers_yellow,
        R.drawable.ic_feat_browsers_white
    ),
    EXCLUSIONS(
        R.drawable.ic_feat_exclusions_blue,
        R.drawable.ic_feat_exclusions_green,
        R.drawable.ic_feat_exclusions_red,
        R.drawable.ic_feat_exclusions_yellow,
        R.drawable.ic_feat_exclusions_white
    ),
    APP_HYGIENE(
        R.drawable.ic_feat_app_hygiene_blue,
        R.drawable.ic_feat_app_hygiene_green,
        R.drawable.ic_feat_app_hygiene_red,
        R.drawable.ic_feat_app_hygiene_yellow,
        R.drawable.ic_feat_app_hygiene_white
    ),
    BULK_REMOVE(
        R.drawable.ic_feat_bulk_remove_blue,
        R.drawable.ic_feat_bulk_remove_green,
        R.drawable.ic_feat_bulk_remove_red,
        R.drawable.ic_feat_bulk_remove_yellow,
        R.drawable.ic_feat_bulk_remove_white
    ),
    WATCHDOG(
        R.drawable.ic_feat_watchdog_blue,
        R.drawable.ic_feat_watchdog_green,
        R.drawable.ic_feat_watchdog_red,
        R.drawable.ic_feat_watchdog_yellow,
        R.drawable.ic_feat_watchdog_white
    ),
    AUTO_CLEAN(
        R.drawable.ic_feat_auto_clean_blue,
        R.drawable.ic_feat_auto_clean_green,
        R.drawable.ic_feat_auto_clean_red,
        R.drawable.ic_feat_auto_clean_yellow,
        R.drawable.ic_feat_auto_clean_white
    ),
    MEDIA_SQUEEZE(
        R.drawable.ic_feat_media_squeeze_blue,
        R.drawable.ic_feat_media_squeeze_green,
        R.drawable.ic_feat_media_squeeze_red,
        R.drawable.ic_feat_media_squeeze_yellow,
        R.drawable.ic_feat_media_squeeze_white
    ),
    APP_FREEZER(
        R.drawable.ic_feat_app_freezer_blue,
        R.drawable.ic_feat_app_freezer_green,
        R.drawable.ic_feat_app_freezer_red,
        R.drawable.ic_feat_app_freezer_yellow,
        R.drawable.ic_feat_app_freezer_white
    ),
    /**
     * The semicolon after the last entry is required because the enum goes on to declare a member
     * function.
     */
    UNDO_RESTORE(
        R.drawable.ic_feat_undo_restore_blue,
        R.drawable.ic_feat_undo_restore_green,
        R.drawable.ic_feat_undo_restore_red,
        R.drawable.ic_feat_undo_restore_yellow,
        R.drawable.ic_feat_undo_restore_white
    );

    /**
     * The when has no else branch, so adding a CyriZoSkin value fails to compile until it is
     * mapped here and every entry supplies a drawable for it.
     */
    @DrawableRes
    fun resFor(skin: CyriZoSkin): Int = when (skin) {
        // For example, HEALTH.resFor(CyriZoSkin.BLUE) returns R.drawable.ic_feat_health_blue, the
        // first constructor argument.
        CyriZoSkin.BLUE   -> blue
        CyriZoSkin.GREEN  -> green
        CyriZoSkin.RED    -> red
        CyriZoSkin.YELLOW -> yellow
        // There is no fallback between skins, so each skin reads only its own field.
        CyriZoSkin.WHITE  -> white
    }
}

/**
 * Draws the feature icon's variant for skin. The drawables carry their own colours, so no tint is
 * applied.
 */
@Composable
fun CyriZoFeatureIcon(
    icon: CyriZoFeatureIcon,
    contentDescription: String?,
    skin: CyriZoSkin,
    modifier: Modifier = Modifier
) {
    // The id is recomputed from icon and skin whenever this recomposes, so passing a different
    // skin swaps the image without any extra state. A null contentDescription makes Compose treat
    // the image as decorative and leave it out of accessibility.
    Image(
        painter = painterResource(icon.resFor(skin)),
        contentDescription = contentDescription,
        modifier = modifier
    )
}
