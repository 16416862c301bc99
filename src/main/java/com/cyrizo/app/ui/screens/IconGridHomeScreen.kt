/*
 * Draws the home screen as a scrolling adaptive grid: two full-width header rows (an alerts banner
 * and a health verdict strip) and then one tappable cell per entry in desktopIcons. The verdict
 * severity in the DeviceVitalsSnapshot sets both the accent colour and the icon of the strip, and
 * free storage is worked out once and passed down to it. A tapped cell either opens a tab by
 * index, when its entry has selectedTab, or passes the entry's display name to onToolClick, so
 * those names also act as tool identifiers. The skin and dark-theme flag come from composition
 * locals; the skin goes to every icon and the flag picks the background gradient.
 */
package com.cyrizo.app.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.CyriZoFeatureIcon
import com.cyrizo.app.ui.theme.LocalIsDarkTheme
import com.cyrizo.app.ui.theme.LocalCyriZoSkin
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens
import com.cyrizo.app.ui.theme.CyriZoSkin

/**
 * List order is grid order after the two header rows. Only Health (tab 0) and Max X-Ray (tab 3)
 * set selectedTab, and every other entry is routed by its display name, so renaming a label
 * changes the string sent to onToolClick. The third positional argument is the badge that
 * DesktopIcon draws in the tile corner when it is non-null.
 */
private val desktopIcons = listOf(
    DesktopAppIcon("Health", CyriZoFeatureIcon.HEALTH, selectedTab = 0),
    DesktopAppIcon("Large Files", CyriZoFeatureIcon.LARGE_FILES),
    DesktopAppIcon("Duplicates", CyriZoFeatureIcon.DUPLICATES),
    DesktopAppIcon("Corpse Finder", CyriZoFeatureIcon.CORPSE_FINDER),
    DesktopAppIcon("System Cleaner", CyriZoFeatureIcon.SYSTEM_CLEANER),
    DesktopAppIcon("Quick Swipe", CyriZoFeatureIcon.QUICK_SWIPE),
    DesktopAppIcon("Browsers", CyriZoFeatureIcon.BROWSERS),
    DesktopAppIcon("Exclusions", CyriZoFeatureIcon.EXCLUSIONS),
    DesktopAppIcon("App Hygiene", CyriZoFeatureIcon.APP_HYGIENE),
    DesktopAppIcon("Bulk Remove", CyriZoFeatureIcon.BULK_REMOVE),
    DesktopAppIcon("Watchdog", CyriZoFeatureIcon.WATCHDOG, TierBadge.PRO),
    DesktopAppIcon("Auto Clean", CyriZoFeatureIcon.AUTO_CLEAN, TierBadge.PRO),
    DesktopAppIcon("Max X-Ray", CyriZoFeatureIcon.MAX_XRAY, TierBadge.MAX, selectedTab = 3),
)

/**
 * Two callbacks cover the two kinds of navigation: onOpenTab takes a tab index and onToolClick
 * takes a tool name. Because gridState can be passed in, a caller can keep the scroll position
 * across recompositions.
 */
@Composable
fun IconGridHomeScreen(
    vitals: DeviceVitalsSnapshot,
    onToolClick: (String) -> Unit,
    onOpenTab: (Int) -> Unit,
    gridState: LazyGridState = rememberLazyGridState(),
    modifier: Modifier = Modifier
) {
    val skin = LocalCyriZoSkin.current
    val isDark = LocalIsDarkTheme.current
    // Dark and light themes each get their own three-stop vertical gradient behind the whole grid,
    // including the content padding.
    val canvasBrush = if (isDark) {
        Brush.verticalGradient(
            listOf(
                Color(0xFF06080D),
                Color(0xFF090D16),
                Color(0xFF05070B),
            )
        )
    } else {
        Brush.verticalGradient(
            listOf(
                Color(0xFFEEF2F7),
                Color(0xFFE5ECF4),
                Color(0xFFEDF1F7),
            )
        )
    }

    // Neither this when nor the one below has an else branch, so a new HealthSeverity case will
    // not compile until both mappings handle it.
    val verdictAccent = when (vitals.verdict.severity) {
        HealthSeverity.NOMINAL -> OneUiColors.statusNominal
        HealthSeverity.ATTENTION -> OneUiColors.statusAttention
        HealthSeverity.CRITICAL -> OneUiColors.statusCritical
    }
    val verdictIcon: ImageVector = when (vitals.verdict.severity) {
        HealthSeverity.NOMINAL -> Icons.Rounded.CheckCircle
        HealthSeverity.ATTENTION -> Icons.Rounded.Warning
        HealthSeverity.CRITICAL -> Icons.Rounded.Error
    }
    // The clamp keeps the strip from formatting a negative size. For example, 64 GB total with 65
    // GB used gives -1 GB, and the clamp turns that into 0.
    val freeBytes = (vitals.storageTotalBytes - vitals.storageUsedBytes).coerceAtLeast(0L)

    // Adaptive(104.dp) fits as many columns as possible with each at least 104dp wide. With 340dp
    // of content width and 10dp gaps, three columns fit (3×104+2×10 = 332), but four would need
    // 436.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 104.dp),
        modifier = modifier
            .fillMaxSize()
            .background(canvasBrush),
        state = gridState,
        contentPadding = PaddingValues(
            horizontal = OneUiDimens.screenHorizontalPadding,
            vertical = 12.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With maxLineSpan the header takes a whole row whatever the column count, so the icons
        // always start on a fresh row.
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Tapping the banner goes through the same name-based callback as the icons, with the
            // fixed name "Health Timeline".
            ActiveAlertsBanner(
                vitals,
                { onToolClick("Health Timeline") },
            )
        }

        item(span = { GridItemSpan(maxLineSpan) }) {
            VerdictStripItem(
                accent = verdictAccent,
                verdictIcon = verdictIcon,
                vitals = vitals,
                freeBytes = freeBytes,
            )
        }

        items(desktopIcons) { icon ->
            DesktopIcon(
                name = icon.name,
                icon = icon.icon,
                tierBadge = icon.badge,
                skin = skin,
                onClick = {
                    if (icon.selectedTab != null) {
                        // Tab entries return here and never reach onToolClick.
                        onOpenTab(icon.selectedTab)
                    } else {
                        onToolClick(icon.name)
                    }
                },
            )
        }
    }
}

@Composable
private fun VerdictStripItem(
    accent: Color,
    verdictIcon: ImageVector,
    vitals: DeviceVitalsSnapshot,
    freeBytes: Long,
) {
    // The card is tinted by severity: a 12%-alpha accent fill with a 35%-alpha accent border.
    Surface(
        shape = RoundedCornerShape(OneUiDimens.cardCornerRadius),
        color = accent.copy(alpha = 0.12f),
        tonalElevation = 0.dp,
        border = BorderStroke(
            1.dp,
            accent.copy(alpha = 0.35f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the headline text beside it states the
            // verdict.
            Icon(
                imageVector = verdictIcon,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(18.dp),
            )
            // weight(1f) gives the text column all leftover width, which keeps the free-space
            // label pinned to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    vitals.verdict.headline,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    vitals.verdict.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows the clamped freeBytes as a short size string formatted for the current
            // context, in the accent colour so it matches the severity.
            Text(
                Formatter.formatShortFileSize(LocalContext.current, freeBytes),
                style = MaterialTheme.typography.labelLarge,
                color = accent,
            )
        }
    }
}

@Composable
private fun DesktopIcon(
    name: String,
    icon: CyriZoFeatureIcon,
    tierBadge: TierBadge?,
    skin: CyriZoSkin,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the touch target covers the whole cell, including the
    // 10dp inset.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(10.dp)
    ) {
        // Stacks the icon tile and the optional badge so the badge sits on the tile's top-end
        // corner.
        Box(contentAlignment = Alignment.TopEnd) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                modifier = Modifier.size(45.dp),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The feature name doubles as the content description, so accessibility
                    // services announce the icon by its label.
                    CyriZoFeatureIcon(
                        icon = icon,
                        contentDescription = name,
                        skin = skin,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
            // The badge is drawn only for entries that carry one, aligned inside the enclosing
            // Box.
            tierBadge?.let {
                // Shows the badge's label, so REGULAR reads "FREE".
                Text(
                    it.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        }
        // Puts a small fixed gap between the tile and its label.
        Spacer(Modifier.height(5.dp))
        // Long names wrap to at most two lines and then end in an ellipsis, which keeps cell
        // heights bounded.
        Text(
            name,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
