/*
 * Defines the fixed set of top-level tabs, each pairing a display label with a rounded Material
 * icon.
 */
package com.cyrizo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and the order of entries, so reordering constants
 * changes both.
 */
enum class CyriZoTab(val label: String, val icon: ImageVector) {
    HEALTH("Health", Icons.Rounded.MonitorHeart),
    CLEAN("Clean", Icons.Rounded.CleaningServices),
    APPS("Apps", Icons.Rounded.Apps),
    MAX("Max", Icons.Rounded.Bolt),
}
