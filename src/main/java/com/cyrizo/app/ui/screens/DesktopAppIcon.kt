package com.cyrizo.app.ui.screens

import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.CyriZoFeatureIcon

/**
 * tier defaults to REGULAR, which shows the "FREE" badge.
 */
internal data class DesktopAppIcon(
    val title: String,
    val featureIcon: CyriZoFeatureIcon,
    val tier: TierBadge = TierBadge.REGULAR,
    /** The tab this launcher icon opens, or `null` if it has none. */
    val targetTab: Int? = null
)
