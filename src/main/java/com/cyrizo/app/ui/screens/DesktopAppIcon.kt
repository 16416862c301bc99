package com.cyrizo.app.ui.screens

import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.CyriZoFeatureIcon

/**
 * badge defaults to REGULAR, which shows the "FREE" badge.
 */
internal data class DesktopAppIcon(
    val name: String,
    val icon: CyriZoFeatureIcon,
    val badge: TierBadge = TierBadge.REGULAR,
    /** The tab this launcher icon opens, or `null` if it has none. */
    val selectedTab: Int? = null
)
