/*
 * Builds the Apps tab as one scrolling column of three items: a summary card showing the installed
 * user-app count from the vitals snapshot, an App Hygiene card with four tool rows and a History
 * card with one row. The screen keeps no state of its own. It reads the snapshot passed in and
 * turns every tap into a call of onToolClick with that row's title string, leaving all navigation
 * to the caller. The list state is a parameter so the caller can own the scroll position.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.ui.components.CyriZoFeatureIcon
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiSectionHeader
import com.cyrizo.app.ui.components.OneUiToolRow
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens

/**
 * The Apps tab: the user-app count from the vitals snapshot, then the app tools. Each row hands
 * CyriZoApp.onToolClick a name it routes to App Hygiene (with its bucket) or App History.
 */
@Composable
fun AppsScreen(
    vitals: DeviceVitalsSnapshot,
    onToolClick: (String) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    // contentPadding pads the scrolled content rather than the column, so cards can scroll into
    // the edges while the first and last keep 12 dp clear; spacedBy puts sectionSpacing only
    // between items, not before the first.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = OneUiDimens.screenHorizontalPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(OneUiDimens.sectionSpacing),
    ) {
        // The summary card is its own item, so it scrolls away with the tools rather than staying
        // pinned.
        item {
            OneUiCard {
                // The count is printed as given, so a snapshot reporting 0 shows "0 user apps
                // installed".
                Text("${vitals.installedUserAppsCount} user apps installed", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Find apps you never open, the biggest ones, and remove them in one pass.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Header and card sit in one item, so the header always scrolls with its card and is never
        // laid out apart from it.
        item {
            OneUiSectionHeader(title = "App Hygiene")
            OneUiCard {
                // The string handed to onToolClick is the same text as the title; the receiver
                // matches on that string, so renaming a title here means changing the matching
                // name where it is handled.
                OneUiToolRow(
                    icon = Icons.Rounded.Apps,
                    iconTint = OneUiColors.accentBlue,
                    title = "App Hygiene",
                    subtitle = "Every user app with size, install date and last use",
                    featureIcon = CyriZoFeatureIcon.APP_HYGIENE,
                    onClick = { onToolClick("App Hygiene") },
                )
                OneUiToolRow(
                    icon = Icons.Rounded.HourglassEmpty,
                    iconTint = OneUiColors.statusAttention,
                    title = "Never Opened & Untouched Apps",
                    subtitle = "Apps with no recorded use, largest first",
                    onClick = { onToolClick("Never Opened & Untouched Apps") },
                )
                OneUiToolRow(
                    icon = Icons.Rounded.Storage,
                    iconTint = OneUiColors.statusAttention,
                    title = "Biggest Storage Hogs",
                    subtitle = "Apps by app, data and cache size",
                    onClick = { onToolClick("Biggest Storage Hogs") },
                )
                // Only the last row of each card passes showDivider = false; the rows above it
                // leave the parameter at its default.
                OneUiToolRow(
                    icon = Icons.Rounded.Delete,
                    iconTint = OneUiColors.statusCritical,
                    title = "Bulk Uninstall",
                    subtitle = "Pick apps and uninstall them one after another",
                    featureIcon = CyriZoFeatureIcon.BULK_REMOVE,
                    showDivider = false,
                    onClick = { onToolClick("Bulk Uninstall") },
                )
            }
        }

        item {
            OneUiSectionHeader(title = "History")
            OneUiCard {
                // History holds a single row, so that row is also the card's last and turns the
                // divider off.
                OneUiToolRow(
                    icon = Icons.Rounded.History,
                    iconTint = OneUiColors.accentBlue,
                    title = "App Forensic History",
                    subtitle = "Foreground time, background work, data and power per app",
                    showDivider = false,
                    onClick = { onToolClick("App Forensic History") },
                )
            }
        }
    }
}
