/*
 * Chooses what fills the main scaffold, in priority order: an open detail destination first, then
 * the desktop icon grid when the layout style is DESKTOP, and otherwise the screen for the
 * selected tab. The caller owns the layout style, back stack, tab index and desktop flag as
 * Compose state, so the callbacks built here write straight into that state and trigger
 * recomposition there. Layout changes are also saved to SharedPreferences under "layout_style" so
 * they survive a restart. Every screen gets the same padding modifier, which is computed once
 * before the branch is chosen.
 */
package com.cyrizo.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.ui.screens.AppHistoryScreen
import com.cyrizo.app.ui.screens.AppHygieneDetailScreen
import com.cyrizo.app.ui.screens.AppsScreen
import com.cyrizo.app.ui.screens.BatteryWearHealthScreen
import com.cyrizo.app.ui.screens.BrowserHubScreen
import com.cyrizo.app.ui.screens.CleanScreen
import com.cyrizo.app.ui.screens.CorpseFinderScreen
import com.cyrizo.app.ui.screens.CpuThrottleInspectorScreen
import com.cyrizo.app.ui.screens.CrashForensicsScreen
import com.cyrizo.app.ui.screens.DeepStorageMapAndCorpsesScreen
import com.cyrizo.app.ui.screens.DuplicatesScreen
import com.cyrizo.app.ui.screens.ExclusionsScreen
import com.cyrizo.app.ui.screens.HealthScreen
import com.cyrizo.app.ui.screens.HealthTimelineScreen
import com.cyrizo.app.ui.screens.IconGridHomeScreen
import com.cyrizo.app.ui.screens.LargeFilesScreen
import com.cyrizo.app.ui.screens.MaxAppControlScreen
import com.cyrizo.app.ui.screens.MaxScreen
import com.cyrizo.app.ui.screens.MediaSqueezerScreen
import com.cyrizo.app.ui.screens.OpenSourceLicensesScreen
import com.cyrizo.app.ui.screens.ProcessXRayScreen
import com.cyrizo.app.ui.screens.QuickSwipeScreen
import com.cyrizo.app.ui.screens.ScheduledAutoCleanScreen
import com.cyrizo.app.ui.screens.SmartPhotoCleanupScreen
import com.cyrizo.app.ui.screens.SupportDiagnosticsScreen
import com.cyrizo.app.ui.screens.SystemCleanerScreen
import com.cyrizo.app.ui.screens.CyriZoTrashScreen
import com.cyrizo.app.ui.screens.WatchdogSettingsScreen
import com.cyrizo.app.ui.theme.UiLayoutStyle
import com.cyrizo.app.ui.theme.CyriZoSkin

/**
 * Inner content of the main scaffold in [CyriZoApp]: the active detail screen, the desktop icon grid,
 * or the selected tab.
 */
@Composable
internal fun CyriZoAppInnerContent(
    innerPadding: PaddingValues,
    showStatus: (String) -> Unit,
    activeSkin: CyriZoSkin,
    onSelectSkin: (CyriZoSkin) -> Unit,
    isDarkMode: Boolean,
    onSelectDarkMode: (Boolean) -> Unit,
    activeDetail: DetailDestination?,
    layoutStyle: MutableState<UiLayoutStyle>,
    detailBackStack: MutableState<List<DetailDestination>>,
    prefs: SharedPreferences,
    cameFromDesktop: MutableState<Boolean>,
    onToolClick: (String) -> Unit,
    openDetail: (DetailDestination) -> Unit,
    vitals: DeviceVitalsSnapshot,
    desktopGridState: LazyGridState,
    healthListState: LazyListState,
    cleanListState: LazyListState,
    appsListState: LazyListState,
    maxListState: LazyListState,
    onReplaySplash: () -> Unit,
    selectedTabIndex: MutableIntState
) {
    // Detail screens and the desktop grid get navigation bar insets on top of the scaffold
    // padding, while tab screens get only innerPadding; the choice follows the same conditions as
    // the branches below.
    val bottomSafeModifier =
        if (activeDetail != null || layoutStyle.value == UiLayoutStyle.DESKTOP) {
            Modifier.padding(innerPadding).windowInsetsPadding(WindowInsets.navigationBars)
        } else {
            Modifier.padding(innerPadding)
        }
    when {
        // Because this branch is tested first, an open detail replaces the content even in DESKTOP
        // layout.
        activeDetail != null -> {
            // Plain destinations are matched by equality, while MaxAppControl and AppHygiene are
            // matched by type and smart-cast so their mode and bucket can be read.
            when (activeDetail) {
                DetailDestination.LargeFiles -> LargeFilesScreen(showStatus, bottomSafeModifier)
                DetailDestination.Duplicates -> DuplicatesScreen(showStatus, bottomSafeModifier)
                DetailDestination.CorpseFinder -> CorpseFinderScreen(showStatus, bottomSafeModifier)
                DetailDestination.SystemCleaner -> SystemCleanerScreen(showStatus, bottomSafeModifier)
                DetailDestination.QuickSwipe -> QuickSwipeScreen(showStatus, bottomSafeModifier)
                DetailDestination.BrowserHub -> BrowserHubScreen(bottomSafeModifier)
                DetailDestination.Exclusions -> ExclusionsScreen(bottomSafeModifier)
                DetailDestination.SupportDiagnostics -> {
                    // The current style is read once here and passed down as a plain value, while
                    // onSelectLayout is the only path back into the shared state.
                    val style = layoutStyle.value
                    SupportDiagnosticsScreen(
                        activeSkin = activeSkin,
                        onSelectSkin = onSelectSkin,
                        isDarkMode = isDarkMode,
                        onSelectDarkMode = onSelectDarkMode,
                        activeLayout = style,
                        onSelectLayout = remember(prefs) {
                            { newLayout: UiLayoutStyle ->
                                layoutStyle.value = newLayout
                                // An explicit layout choice made here resets cameFromDesktop,
                                // unlike the desktop tab shortcut below, which sets it to true.
                                cameFromDesktop.value = false
                                // The enum name is stored, and apply() writes asynchronously, so
                                // the in-memory state is already updated before the preference is
                                // on disk.
                                prefs.edit().putString("layout_style", newLayout.name).apply()
                                AppLogger.i(AppLogger.Category.UI, "Layout switched -> ${newLayout.label}")
                            }
                        },
                        onReplaySplash = remember(onReplaySplash) {
                            {
                                // Clear the detail stack before replaying the splash.
                                detailBackStack.value = emptyList()
                                // The back stack is emptied before the splash is replayed, so no
                                // detail screen is still open when the splash ends.
                                onReplaySplash()
                            }
                        },
                        onOpenLicenses = remember { { openDetail(DetailDestination.OpenSourceLicenses) } },
                        onStatusMessage = showStatus,
                        modifier = bottomSafeModifier
                    )
                }
                // This screen is reached from SupportDiagnostics through its
                // onOpenLicenses callback, which goes through openDetail.
                DetailDestination.OpenSourceLicenses ->
                    OpenSourceLicensesScreen(modifier = bottomSafeModifier)
                // Only WatchdogSettings and BatteryWearHealth among the detail screens receive the
                // vitals snapshot.
                DetailDestination.WatchdogSettings -> WatchdogSettingsScreen(vitals, showStatus, bottomSafeModifier)
                DetailDestination.HealthTimeline -> HealthTimelineScreen(showStatus, bottomSafeModifier)
                DetailDestination.BatteryWearHealth -> BatteryWearHealthScreen(vitals, showStatus, bottomSafeModifier)
                DetailDestination.ProcessXRay -> ProcessXRayScreen(showStatus, bottomSafeModifier)
                DetailDestination.CpuThrottleInspector -> CpuThrottleInspectorScreen(showStatus, bottomSafeModifier)
                DetailDestination.CrashForensics -> CrashForensicsScreen(showStatus, bottomSafeModifier)
                DetailDestination.ScheduledAutoClean -> ScheduledAutoCleanScreen(showStatus, bottomSafeModifier)
                DetailDestination.SmartPhotoCleanup -> SmartPhotoCleanupScreen(showStatus, bottomSafeModifier)
                DetailDestination.MediaSqueezer -> MediaSqueezerScreen(showStatus, bottomSafeModifier)
                DetailDestination.CyriZoTrash -> CyriZoTrashScreen(showStatus, bottomSafeModifier)
                DetailDestination.DeepStorageCorpses ->
                    DeepStorageMapAndCorpsesScreen(showStatus, bottomSafeModifier)
                // The branches below carry data, so they test the type with is instead of
                // comparing against a single value.
                DetailDestination.AppHistory ->
                    AppHistoryScreen(showStatus, bottomSafeModifier)
                is DetailDestination.MaxAppControl ->
                    MaxAppControlScreen(activeDetail.mode, showStatus, bottomSafeModifier)
                is DetailDestination.AppHygiene ->
                    AppHygieneDetailScreen(activeDetail.bucket, showStatus, bottomSafeModifier)
            }
        }
        // This branch is reached only with no active detail, so the grid never draws over a detail
        // screen.
        layoutStyle.value == UiLayoutStyle.DESKTOP -> {
            IconGridHomeScreen(
                vitals = vitals,
                onToolClick = onToolClick,
                onOpenTab = remember(prefs) {
                    { tabIndex: Int ->
                        cameFromDesktop.value = true
                        // Tapping a tab tile on the grid sets the tab index, marks the move as
                        // coming from the desktop, and switches the layout to SETTINGS, which
                        // sends the next recomposition to the tab branch.
                        selectedTabIndex.intValue = tabIndex
                        layoutStyle.value = UiLayoutStyle.SETTINGS
                        // The literal "SETTINGS" equals UiLayoutStyle.SETTINGS.name, so it is
                        // stored in the same format that onSelectLayout uses above.
                        prefs.edit().putString("layout_style", "SETTINGS").apply()
                        Unit
                    }
                },
                gridState = desktopGridState,
                modifier = bottomSafeModifier
            )
        }
        else -> {
            // The tab is looked up by position in the enum's declaration order, so
            // selectedTabIndex must lie between 0 and entries.size minus 1. For example, 1 selects
            // the second declared entry, and an index equal to entries.size throws
            // IndexOutOfBoundsException.
            when (CyriZoTab.entries[selectedTabIndex.intValue]) {
                // Each tab keeps its own list state from the caller, so its scroll position is
                // kept across tab switches.
                CyriZoTab.HEALTH -> HealthScreen(vitals, onToolClick, healthListState, bottomSafeModifier)
                CyriZoTab.CLEAN -> CleanScreen(vitals, onToolClick, cleanListState, bottomSafeModifier)
                CyriZoTab.APPS -> AppsScreen(vitals, onToolClick, appsListState, bottomSafeModifier)
                // MaxScreen is the only tab screen that does not take the vitals snapshot.
                CyriZoTab.MAX -> MaxScreen(onToolClick, maxListState, bottomSafeModifier)
            }
        }
    }
}
