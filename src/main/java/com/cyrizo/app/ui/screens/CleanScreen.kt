/*
 * Builds the Clean tab: a storage usage card computed from the vitals snapshot, followed by three
 * cards of cleaner tool rows grouped as Find & Remove, Deep Clean and Safety & Automation. Like
 * the Apps tab it holds no state, and every row reports its own title to onToolClick. Some rows
 * also pass a tier and a featureIcon, which are independent arguments. StorageUsageCard is a
 * private helper that derives a percentage, a bar colour and a free-space figure from three
 * snapshot fields, so all storage arithmetic for this tab lives in that one function.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.Compress
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FolderDelete
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Swipe
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.ui.components.CyriZoFeatureIcon
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiSectionHeader
import com.cyrizo.app.ui.components.OneUiToolRow
import com.cyrizo.app.ui.components.OneUiUsageBar
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens

/**
 * The Clean tab: storage use from the vitals snapshot, then the cleaner tools in three groups.
 * Each row hands CyriZoApp.onToolClick a name it routes; the PRO and MAX ones go through its tier
 * gate there, and the pill only shows which plan a tool needs.
 */
@Composable
fun CleanScreen(
    vitals: DeviceVitalsSnapshot,
    onToolClick: (String) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    // Same padding and spacing scheme as the Apps tab, so switching tabs keeps the cards at the
    // same offsets.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = OneUiDimens.screenHorizontalPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(OneUiDimens.sectionSpacing),
    ) {
        // The storage card is the first item, so it is what shows at the top when the list is
        // scrolled to its start.
        item { StorageUsageCard(vitals) }

        item {
            OneUiSectionHeader(title = "Find & Remove")
            OneUiCard {
                OneUiToolRow(
                    icon = Icons.Rounded.FolderOpen,
                    iconTint = OneUiColors.accentBlue,
                    title = "Large Files",
                    subtitle = "The biggest photos, videos, audio and downloads",
                    featureIcon = CyriZoFeatureIcon.LARGE_FILES,
                    onClick = { onToolClick("Large Files") },
                )
                // The subtitle states the keep-the-oldest rule, but nothing on this screen applies
                // it; if the Duplicates tool changes its rule, this text has to be kept in step by
                // hand.
                OneUiToolRow(
                    icon = Icons.Rounded.ContentCopy,
                    iconTint = OneUiColors.accentBlue,
                    title = "Duplicates",
                    subtitle = "Identical copies found by content hash; the oldest is kept",
                    featureIcon = CyriZoFeatureIcon.DUPLICATES,
                    onClick = { onToolClick("Duplicates") },
                )
                OneUiToolRow(
                    icon = Icons.Rounded.Swipe,
                    iconTint = OneUiColors.accentBlue,
                    title = "Quick-Swipe",
                    subtitle = "Swipe through big media: keep or queue for Trash",
                    featureIcon = CyriZoFeatureIcon.QUICK_SWIPE,
                    onClick = { onToolClick("Quick-Swipe") },
                )
                // This row has a tier but no featureIcon, while Media Squeezer below passes both,
                // which shows the two arguments are set separately.
                OneUiToolRow(
                    icon = Icons.Rounded.PhotoLibrary,
                    iconTint = OneUiColors.accentBlue,
                    title = "Smart Photo Cleanup",
                    subtitle = "Similar, blurry and accidental shots",
                    tier = TierBadge.PRO,
                    onClick = { onToolClick("Smart Photo Cleanup") },
                )
                // Last row of Find & Remove: MAX tier, a feature icon and showDivider = false all
                // on one row.
                OneUiToolRow(
                    icon = Icons.Rounded.Compress,
                    iconTint = OneUiColors.accentBlue,
                    title = "Media Squeezer",
                    subtitle = "Shrink oversized photos into compact copies",
                    tier = TierBadge.MAX,
                    featureIcon = CyriZoFeatureIcon.MEDIA_SQUEEZE,
                    showDivider = false,
                    onClick = { onToolClick("Media Squeezer") },
                )
            }
        }

        item {
            OneUiSectionHeader(title = "Deep Clean")
            OneUiCard {
                OneUiToolRow(
                    icon = Icons.Rounded.CleaningServices,
                    iconTint = OneUiColors.statusNominal,
                    title = "System Cleaner",
                    subtitle = "Empty folders, leftover APKs, temp, thumbnail and log junk",
                    featureIcon = CyriZoFeatureIcon.SYSTEM_CLEANER,
                    onClick = { onToolClick("System Cleaner") },
                )
                OneUiToolRow(
                    icon = Icons.Rounded.FolderDelete,
                    iconTint = OneUiColors.statusNominal,
                    title = "Corpse Finder",
                    subtitle = "Folders left behind by uninstalled apps",
                    featureIcon = CyriZoFeatureIcon.CORPSE_FINDER,
                    onClick = { onToolClick("Corpse Finder") },
                )
                OneUiToolRow(
                    icon = Icons.Rounded.Public,
                    iconTint = OneUiColors.statusNominal,
                    title = "Browser Cleanup Hub",
                    subtitle = "Storage held by each installed browser",
                    featureIcon = CyriZoFeatureIcon.BROWSERS,
                    onClick = { onToolClick("Browser Cleanup Hub") },
                )
                // The only MAX row in Deep Clean, and the one that ends that card, so it also
                // turns the divider off.
                OneUiToolRow(
                    icon = Icons.Rounded.Android,
                    iconTint = OneUiColors.statusNominal,
                    title = "Deep Android/data Corpses",
                    subtitle = "Orphaned app data the folder picker cannot reach",
                    tier = TierBadge.MAX,
                    showDivider = false,
                    onClick = { onToolClick("Deep Android/data Corpses") },
                )
            }
        }

        item {
            OneUiSectionHeader(title = "Safety & Automation")
            OneUiCard {
                // The 30-day figure in the subtitle is display text only; this screen sets no
                // retention period.
                OneUiToolRow(
                    icon = Icons.Rounded.Delete,
                    iconTint = OneUiColors.statusAttention,
                    title = "CyriZo Trash",
                    subtitle = "Files the cleaners sent to the 30-day Trash",
                    onClick = { onToolClick("CyriZo Trash") },
                )
                OneUiToolRow(
                    icon = Icons.Rounded.Schedule,
                    iconTint = OneUiColors.statusAttention,
                    title = "Scheduled Auto-Clean",
                    subtitle = "Run the safe cleaners on a schedule",
                    tier = TierBadge.PRO,
                    featureIcon = CyriZoFeatureIcon.AUTO_CLEAN,
                    onClick = { onToolClick("Scheduled Auto-Clean") },
                )
                // Last row of the third card, so it turns the divider off like the final rows of
                // the other two.
                OneUiToolRow(
                    icon = Icons.Rounded.Block,
                    iconTint = OneUiColors.statusAttention,
                    title = "Global Exclusions",
                    subtitle = "Paths every scan leaves alone",
                    tier = TierBadge.PRO,
                    featureIcon = CyriZoFeatureIcon.EXCLUSIONS,
                    showDivider = false,
                    onClick = { onToolClick("Global Exclusions") },
                )
            }
        }
    }
}

/** Used and total internal storage; the bar turns to the attention colour past 90%. */
@Composable
private fun StorageUsageCard(vitals: DeviceVitalsSnapshot) {
    // The fraction is read once and reused for the label, the colour test and the bar, so all
    // three agree within one composition. It is multiplied by 100 and truncated, so 0.934 shows
    // "93% used".
    val used = vitals.storageUsedFraction
    OneUiCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Internal Storage", style = MaterialTheme.typography.titleMedium)
            // The threshold is strictly above 0.9: exactly 0.9 stays in the primary colour, while
            // 0.905 turns to the attention colour even though its label, truncated from 90.5,
            // still reads "90% used".
            Text(
                "${(used * 100).toInt()}% used",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = if (used > 0.9f) OneUiColors.statusAttention else MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The bar repeats the label's colour rule, so changing the 0.9 threshold means editing
        // both places.
        OneUiUsageBar(
            progress = used,
            color = if (used > 0.9f) OneUiColors.statusAttention else MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        // Free space is total minus used, clamped at zero so a snapshot where used exceeds total
        // never prints a negative size; for example 128 GB total and 100 GB used gives 28 GB free.
        Text(
            "${formatBytes(vitals.storageUsedBytes)} of ${formatBytes(vitals.storageTotalBytes)} • " +
                "${formatBytes((vitals.storageTotalBytes - vitals.storageUsedBytes).coerceAtLeast(0L))} free",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
