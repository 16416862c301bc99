/*
 * Builds the app's root screen and owns its navigation state: the selected tab, the history of
 * tabs left behind, the stack of open detail screens, a flag for returning to the desktop grid,
 * and the layout style saved in shared preferences. System back unwinds that state in a fixed
 * order, one step per press, and a coroutine re-reads device vitals every three seconds. Tool taps
 * from the child screens arrive as plain strings and are matched to detail screens. Some tools are
 * first checked against the active tier and open an upgrade dialog instead. The raw state holders
 * go to the top bar, bottom bar and inner content, which write them directly, so this function and
 * those children share one source of truth.
 */
package com.cyrizo.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.apps.AppHygieneBucket
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.ui.screens.MaxAppControlMode
import com.cyrizo.app.ui.theme.LocalUiLayoutStyle
import com.cyrizo.app.ui.theme.UiLayoutStyle
import com.cyrizo.app.ui.theme.CyriZoSkin
import com.cyrizo.app.widget.CyriZoStatusWidget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * openSettingsInitially only seeds the detail stack on first composition, because it is read
 * inside remember, so changing it later has no effect; onToolClick matches exact tool labels,
 * several labels share one destination, and any label not listed only produces a "ready" snackbar.
 */
@Composable
fun CyriZoApp(
    activeSkin: CyriZoSkin,
    onSelectSkin: (CyriZoSkin) -> Unit,
    isDarkMode: Boolean,
    onSelectDarkMode: (Boolean) -> Unit,
    openSettingsInitially: Boolean = false,
    onReplaySplash: () -> Unit
) {
    // The same context serves the preferences, each vitals read, tier changes and the widget
    // refresh.
    val context = LocalContext.current
    // The scope belongs to this composition, so pending snackbar coroutines are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    // Remembered so one host, and its queue of messages, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // The private "cyrizo_ui" file stores the layout style under "layout_style" and is also handed
    // to the inner content.
    val prefs = remember { context.getSharedPreferences("cyrizo_ui", Context.MODE_PRIVATE) }

    // 1. STATE PRESERVATION
    val healthListState = rememberLazyListState()
    // Each tab's list state lives at this level, not inside the tab's screen, so its scroll
    // position is still here when the screen is recomposed after a tab switch or a detail screen
    // closes.
    val cleanListState = rememberLazyListState()
    val appsListState = rememberLazyListState()
    val maxListState = rememberLazyListState()
    // The desktop layout uses a grid, so it keeps its own grid state.
    val desktopGridState = rememberLazyGridState()

    // The state holders themselves go to the bars and the router, which write them.
    val selectedTabIndexState = remember { mutableIntStateOf(0) }
    // The delegate reads and writes the same holder that the bars and the router get, so a tap
    // there and a back press here see one value.
    var selectedTabIndex by selectedTabIndexState

    // Holds the indices of tabs left behind, newest last, with no de-duplication; switching 0 → 2
    // → 1 leaves [0, 2] with tab 1 selected, and two back presses walk to tab 2, then to tab 0
    // with an empty stack.
    val tabBackStackState = remember { mutableStateOf<List<Int>>(emptyList()) }
    var tabBackStack by tabBackStackState

    // Only the back handler clears this flag among the code here, and when it is true, back
    // restores the desktop layout before any tab history is used.
    val cameFromDesktopState = remember { mutableStateOf(false) }
    var cameFromDesktop by cameFromDesktopState

    // Sub-Tool Navigation Engine
    val detailBackStackState = remember { mutableStateOf<List<DetailDestination>>(if (openSettingsInitially) listOf(DetailDestination.SupportDiagnostics) else emptyList()) }
    // Newest destination last, and always replaced with a new list rather than mutated, so every
    // push or pop is a state change that triggers recomposition.
    var detailBackStack by detailBackStackState
    // Null means a tab or the desktop grid is showing; the bottom bar uses that to decide whether
    // to draw itself.
    val activeDetail = detailBackStack.lastOrNull()

    // Layout style, restored from preferences
    val layoutStyleState = remember {
        // A missing key defaults to the SETTINGS name.
        val saved = prefs.getString("layout_style", UiLayoutStyle.SETTINGS.name)
        // A saved name that matches no current entry falls back to SETTINGS instead of throwing as
        // valueOf would.
        mutableStateOf(UiLayoutStyle.entries.firstOrNull { it.name == saved } ?: UiLayoutStyle.SETTINGS)
    }
    var layoutStyle by layoutStyleState

    // Device vitals, refreshed every 3 seconds
    var vitals by remember { mutableStateOf(DeviceVitalsReader.readSnapshot(context)) }

    // Recomputed on every recomposition; on tab 0 with both stacks empty and the flag false, the
    // handler is disabled and back goes to the activity's default handling.
    val canNavigateBack = detailBackStack.isNotEmpty() || tabBackStack.isNotEmpty() || cameFromDesktop || selectedTabIndex != 0

    // The branches are checked in priority order, and each press performs only the first one that
    // applies.
    BackHandler(enabled = canNavigateBack) {
        when {
            detailBackStack.isNotEmpty() -> {
                // Pops only the top screen, so [A, B] becomes [A] and A is shown again.
                detailBackStack = detailBackStack.dropLast(1)
            }
            // Checked before the tab history, so a screen reached from the desktop returns there
            // first; the tab stack is left as it was.
            cameFromDesktop -> {
                cameFromDesktop = false
                layoutStyle = UiLayoutStyle.DESKTOP
                // Saved with apply, which writes in the background, so the next launch also opens
                // in the desktop layout.
                prefs.edit().putString("layout_style", UiLayoutStyle.DESKTOP.name).apply()
            }
            tabBackStack.isNotEmpty() -> {
                // The last entry is read before it is dropped; doing it in the other order would
                // lose the tab being returned to.
                selectedTabIndex = tabBackStack.last()
                tabBackStack = tabBackStack.dropLast(1)
            }
            // Reached only when there is no history, so back always ends on the home tab before
            // the app can be left.
            selectedTabIndex != 0 -> {
                selectedTabIndex = 0
            }
        }
    }

    // Poll the vitals every 3 seconds
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit starts this loop once, and it ends only when the effect
        // leaves composition and the coroutine is cancelled at the delay.
        while (true) {
            // The first refresh waits the full interval, because the starting value was already
            // read when the state was remembered.
            delay(3000L)
            vitals = DeviceVitalsReader.readSnapshot(context)
        }
    }

    // Shows a snackbar message from click handlers
    val showStatus: (String) -> Unit = { msg ->
        scope.launch {
            // showSnackbar suspends until the message is gone, so each call gets its own coroutine
            // and further messages queue in the host.
            snackbarHostState.showSnackbar(msg)
        }
    }

    // Tier gating (Free ⊂ Pro ⊂ Max).
    val activeTier by TierManager.activeTier.collectAsState()
    // Holds the tool name and the tier it needs; while it is non-null the upgrade dialog is shown.
    val upgradePrompt = remember { mutableStateOf<Pair<String, CyriZoTier>?>(null) }

    // Runs the action if the active tier covers the required one, otherwise shows the upgrade prompt
    fun requireTier(toolName: String, required: CyriZoTier, action: () -> Unit) {
        // The tiers nest, so for example an active PRO with MAX required gives false and opens the
        // prompt, while FREE is always allowed.
        val allowed = when (required) {
            CyriZoTier.FREE -> true
            CyriZoTier.PRO -> activeTier == CyriZoTier.PRO || activeTier == CyriZoTier.MAX
            CyriZoTier.MAX -> activeTier == CyriZoTier.MAX
        }
        if (allowed) {
            action()
        } else {
            // The blocked action is dropped, not queued, so after unlocking, the user has to tap
            // the tool again.
            upgradePrompt.value = toolName to required
        }
    }

    // The pair is destructured once per recomposition; every button and dismissal clears it to
    // hide the dialog.
    upgradePrompt.value?.let { (featureName, requiredTier) ->
        val isUpgradeFromPro = activeTier == CyriZoTier.PRO && requiredTier == CyriZoTier.MAX
        // The "pay only the difference" wording appears only for an active PRO tier with MAX
        // required, so a FREE user who needs MAX sees the generic text; confirming sets the tier
        // through TierManager, refreshes the status widgets, closes the dialog and shows a
        // snackbar.
        AlertDialog(
            onDismissRequest = { upgradePrompt.value = null },
            title = {
                Text(
                    if (isUpgradeFromPro)
                        "Upgrade Pro → Max (Pay Only the Difference)"
                    else
                        "Included in CyriZo ${requiredTier.displayName}"
                )
            },
            text = {
                Text(
                    if (isUpgradeFromPro)
                        "$featureName is a Max Mode superpower. Because you already own Pro, upgrading to Max only charges the difference — one-time buy, zero subscriptions."
                    else
                        "$featureName is part of CyriZo ${requiredTier.displayName} (one-time purchase, zero subscriptions)."
                )
            },
            confirmButton = {
                Button(
                    shape = RoundedCornerShape(12.dp),
                    onClick = {
                        TierManager.setTier(context, requiredTier)
                        CyriZoStatusWidget.refreshAll(context)
                        upgradePrompt.value = null
                        showStatus("Unlocked ${requiredTier.displayName} (Test Mode)")
                    }
                ) {
                    UpgradeConfirmLabel(requiredTier)
                }
            },
            dismissButton = {
                TextButton(onClick = { upgradePrompt.value = null }) {
                    DismissLabel()
                }
            }
        )
    }

    // Pushes a detail screen onto the back stack
    val openDetail: (DetailDestination) -> Unit = { dest ->
        detailBackStack = detailBackStack + dest
    }

    // Routes tool taps from the child views to their detail screens
    val onToolClick: (String) -> Unit = { toolName ->
        AppLogger.i(AppLogger.Category.UI, "Tool tapped: $toolName")
        when (toolName) {
            "SysCleaner", "SystemCleaner" -> openDetail(DetailDestination.SystemCleaner)
            "Browser Hub", "Browser Cleanup Hub", "Browsers" -> openDetail(DetailDestination.BrowserHub)
            "Quick-Swipe", "Quick-Swipe Cleanup", "Quick Swipe" -> openDetail(DetailDestination.QuickSwipe)
            "Smart Photo Cleanup", "Similar & Blurry Photo Finder" ->
                requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.SmartPhotoCleanup) }
            "Storage Map", "Storage Map & Large File Finder" -> openDetail(DetailDestination.LargeFiles)
            "App History" -> openDetail(DetailDestination.AppHistory)
            "Watchdog" -> requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.WatchdogSettings) }
            "CorpseFinder" -> openDetail(DetailDestination.CorpseFinder)
            "System Cleaner" -> openDetail(DetailDestination.SystemCleaner)
            "CPU Inspector", "CPU Clock & Throttling Inspector" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.CpuThrottleInspector) }
            "Process X-Ray", "True Process X-Ray" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.ProcessXRay) }

            "App Hygiene" -> openDetail(DetailDestination.AppHygiene(AppHygieneBucket.ALL))
            "Never Opened & Untouched Apps" -> openDetail(DetailDestination.AppHygiene(AppHygieneBucket.NEVER_OPENED))
            "Biggest Storage Hogs" -> openDetail(DetailDestination.AppHygiene(AppHygieneBucket.BIGGEST))
            "Bulk Uninstall", "Bulk Remove", "Bulk Uninstall Queue", "All Apps & APK Export" -> openDetail(DetailDestination.AppHygiene(AppHygieneBucket.ALL))
            "Debloater", "Safe Reversible Debloater" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.MaxAppControl(MaxAppControlMode.DEBLOATER, "Safe Debloater")) }
            "App Freezer", "Background App Freezer" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.MaxAppControl(MaxAppControlMode.FREEZER, "App Freezer")) }
            "Undo Restore Log", "1-Tap Undo Restore Log" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.MaxAppControl(MaxAppControlMode.UNDO_LOG, "Undo Restore Log")) }

            // Pro: scheduled auto-clean and exclusions
            "Auto Clean", "Scheduled Auto-Clean" ->
                requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.ScheduledAutoClean) }
            "Exclusions", "Global Exclusions" ->
                requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.Exclusions) }
            "Health Timeline", "Timeline", "Offline Vitals Timeline" ->
                requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.HealthTimeline) }
            "Battery Health", "Battery Wear & Charge Health" ->
                requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.BatteryWearHealth) }
            "Overheat & Idle Drain Watchdog" ->
                requireTier(toolName, CyriZoTier.PRO) { openDetail(DetailDestination.WatchdogSettings) }

            // Trash (free) and Media Squeezer (Max)
            "CyriZo Trash" -> openDetail(DetailDestination.CyriZoTrash)
            "Media Squeezer" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.MediaSqueezer) }

            // Crash & Freeze Forensics, Runaway Loop, Catch-Up Black-Box, Deep Storage & Corpses
            "Crash Forensics", "Crash & Freeze Forensics", "Runaway Loop Detector", "Catch-Up Black-Box Pass", "Silent 1-Tap System Cache Trim" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.CrashForensics) }
            "Corpse Finder" -> openDetail(DetailDestination.CorpseFinder)
            "Deep Android/data Corpses" ->
                requireTier(toolName, CyriZoTier.MAX) { openDetail(DetailDestination.DeepStorageCorpses) }

            "Large Files" -> openDetail(DetailDestination.LargeFiles)
            "App Forensic History" -> openDetail(DetailDestination.AppHistory)
            "Duplicates", "Duplicate File Finder" -> openDetail(DetailDestination.Duplicates)
            else -> {
                // Unrouted tools only show a ready message
                showStatus("$toolName — ready")
            }
        }
    }

    // Provide the layout style to descendants
    CompositionLocalProvider(LocalUiLayoutStyle provides layoutStyle) {
        // Content window insets are zeroed, so the inner content and its screens apply system
        // insets themselves; the top bar gets the detail stack holder so it can pop screens.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                CyriZoAppTopBar(
                    skin = activeSkin,
                    destination = activeDetail,
                    detailBackStack = detailBackStackState,
                    openDetail = openDetail
                )
            },
            bottomBar = {
                CyriZoAppBottomBar(
                    activeDetail = activeDetail,
                    layoutStyle = layoutStyle,
                    activeSkin = activeSkin,
                    selectedTabIndex = selectedTabIndexState,
                    tabBackStack = tabBackStackState
                )
            },
            snackbarHost = {
                CyriZoAppSnackbarHost(snackbarHostState = snackbarHostState)
            },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            CyriZoAppInnerContent(
                innerPadding = innerPadding,
                activeDetail = activeDetail,
                activeSkin = activeSkin,
                onSelectSkin = onSelectSkin,
                isDarkMode = isDarkMode,
                onSelectDarkMode = onSelectDarkMode,
                prefs = prefs,
                onReplaySplash = onReplaySplash,
                onToolClick = onToolClick,
                desktopGridState = desktopGridState,
                healthListState = healthListState,
                cleanListState = cleanListState,
                appsListState = appsListState,
                maxListState = maxListState,
                layoutStyle = layoutStyleState,
                cameFromDesktop = cameFromDesktopState,
                detailBackStack = detailBackStackState,
                openDetail = openDetail,
                vitals = vitals,
                selectedTabIndex = selectedTabIndexState,
                showStatus = showStatus
            )
        }
    }
}

/**
 * The four tabs. Shown only on the tab screens: detail screens and the desktop grid have none, and
 * pad themselves for the navigation bar instead. Switching tabs remembers the tab left behind, so
 * back returns to it.
 */
@Composable
private fun CyriZoAppBottomBar(
    activeDetail: DetailDestination?,
    layoutStyle: UiLayoutStyle,
    activeSkin: CyriZoSkin,
    selectedTabIndex: MutableIntState,
    tabBackStack: MutableState<List<Int>>
) {
    // Returning before composing anything leaves the Scaffold with no bottom bar, so no space is
    // reserved for one.
    if (activeDetail != null || layoutStyle == UiLayoutStyle.DESKTOP) return
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // The position of each entry in CyriZoTab is the index stored in the selected-tab state
        // and in the tab history.
        CyriZoTab.entries.forEachIndexed { index, tab ->
            NavigationBarItem(
                selected = index == selectedTabIndex.intValue,
                onClick = {
                    // Tapping the tab already shown adds nothing to the back stack.
                    if (index != selectedTabIndex.intValue) {
                        // The tab being left is pushed before the new one is selected; going from
                        // 2 to 3 appends 2.
                        tabBackStack.value = tabBackStack.value + selectedTabIndex.intValue
                        // Written through the shared holder, so the parent's back handler sees the
                        // new tab at once.
                        selectedTabIndex.intValue = index
                    }
                },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = activeSkin.neonPrimary,
                    selectedTextColor = activeSkin.neonPrimary,
                    indicatorColor = activeSkin.neonPrimary.copy(alpha = 0.16f)
                )
            )
        }
    }
}

@Composable
private fun CyriZoAppSnackbarHost(snackbarHostState: SnackbarHostState) {
    // The host draws the messages that showStatus queues on the shared host state.
    SnackbarHost(hostState = snackbarHostState)
}

/** The upgrade dialog's confirm button unlocks the tier in Test Mode, and says so. */
@Composable
private fun UpgradeConfirmLabel(requiredTier: CyriZoTier) {
    // The label comes from the tier's displayName, so it matches the tier named in the dialog's
    // title.
    Text("Unlock ${requiredTier.displayName} (Test Mode)")
}

@Composable
private fun DismissLabel() {
    Text("Not now")
}
