/*
 * Lists the app's tiers, each with a display name and a subtitle summarizing its features.
 */
package com.cyrizo.app.core.tier

/**
 * The feature tiers the app can run in.
 */
enum class CyriZoTier(val displayName: String, val subtitle: String) {
    /**
     * TierManager stores entries by name, so renaming one makes saved values load as FREE.
     */
    FREE(
        displayName = "Free",
        subtitle = "Core device health, default-folder cleaners & 1-by-1 app hygiene"
    ),
    PRO(
        displayName = "Pro",
        subtitle = "Ad-free, 24/7 Watchdog, Offline Timeline, all skins/layouts & guided bulk"
    ),
    MAX(
        displayName = "Max",
        subtitle = "Everything in Pro + embedded Shizuku v13.6.0 X-Ray, silent bulk & deep fixes"
    )
}
