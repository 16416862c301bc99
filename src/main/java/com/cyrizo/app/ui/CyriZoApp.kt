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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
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

@Composable
fun CyriZoApp(
    activeSkin: CyriZoSkin,
    onSelectSkin: (CyriZoSkin) -> Unit,
    isDarkMode: Boolean,
    onSelectDarkMode: (Boolean) -> Unit,
    openSettingsInitially: Boolean = false,
    onReplaySplash: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val prefs = remember { context.getSharedPreferences("cyrizo_ui", Context.MODE_PRIVATE) }

    // 1. STATE PRESERVATION
    val healthListState = rememberLazyListState()
    val cleanListState = rememberLazyListState()
    val appsListState = rememberLazyListState()
    val maxListState = rememberLazyListState()
    val desktopGridState = rememberLazyGridState()

    var selectedTabIndex by remember { mutableIntStateOf(0) }

    var tabBackStack by remember { mutableStateOf<List<Int>>(emptyList()) }

    var cameFromDesktop by remember { mutableStateOf(false) }

    // Sub-Tool Navigation Engine
    var detailBackStack by remember { mutableStateOf<List<DetailDestination>>(if (openSettingsInitially) listOf(DetailDestination.SupportDiagnostics) else emptyList()) }
    val activeDetail = detailBackStack.lastOrNull()

    // Layout style, restored from preferences
    var layoutStyle by remember {
        val saved = prefs.getString("layout_style", UiLayoutStyle.SETTINGS.name)
        mutableStateOf(UiLayoutStyle.entries.firstOrNull { it.name == saved } ?: UiLayoutStyle.SETTINGS)
    }

    // Device vitals, refreshed every 3 seconds
    var vitals by remember { mutableStateOf(DeviceVitalsReader.readSnapshot(context)) }

    val canNavigateBack = detailBackStack.isNotEmpty() || tabBackStack.isNotEmpty() || cameFromDesktop || selectedTabIndex != 0

    BackHandler(enabled = canNavigateBack) {
        when {
            detailBackStack.isNotEmpty() -> {
                detailBackStack = detailBackStack.dropLast(1)
            }
            cameFromDesktop -> {
                cameFromDesktop = false
                layoutStyle = UiLayoutStyle.DESKTOP
                prefs.edit().putString("layout_style", UiLayoutStyle.DESKTOP.name).apply()
            }
            tabBackStack.isNotEmpty() -> {
                selectedTabIndex = tabBackStack.last()
                tabBackStack = tabBackStack.dropLast(1)
            }
            selectedTabIndex != 0 -> {
                selectedTabIndex = 0
            }
        }
    }

    // Poll the vitals every 3 seconds
    LaunchedEffect(Unit) {
        while (true) {
            delay(3000L)
            vitals = DeviceVitalsReader.readSnapshot(context)
        }
    }

    // Shows a snackbar message from click handlers
    val showStatus: (String) -> Unit = { msg ->
        scope.launch {
            snackbarHostState.showSnackbar(msg)
        }
    }

    // Tier gating (Free ⊂ Pro ⊂ Max).
    val activeTier by TierManager.activeTier.collectAsState()
    val upgradePrompt = remember { mutableStateOf<Pair<String, CyriZoTier>?>(null) }

    // Runs the action if the active tier covers the required one, otherwise shows the upgrade prompt
    fun requireTier(toolName: String, required: CyriZoTier, action: () -> Unit) {
        val allowed = when (required) {
            CyriZoTier.FREE -> true
            CyriZoTier.PRO -> activeTier == CyriZoTier.PRO || activeTier == CyriZoTier.MAX
            CyriZoTier.MAX -> activeTier == CyriZoTier.MAX
        }
        if (allowed) {
            action()
        } else {
            upgradePrompt.value = toolName to required
        }
    }

    upgradePrompt.value?.let { (featureName, requiredTier) ->
        val isUpgradeFromPro = activeTier == CyriZoTier.PRO && requiredTier == CyriZoTier.MAX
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
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                CyriZoAppTopBar(
                    activeSkin = activeSkin,
                    activeDetail = activeDetail,
                    detailBackStack = detailBackStack,
                    openDetail = openDetail
                )
            },
            bottomBar = {
                CyriZoAppBottomBar(
                    activeDetail = activeDetail,
                    layoutStyle = layoutStyle,
                    activeSkin = activeSkin,
                    selectedTabIndex = selectedTabIndex,
                    tabBackStack = tabBackStack
                )
            },
            snackbarHost = {
                CyriZoAppSnackbarHost(snackbarHostState = snackbarHostState)
            },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            CyriZoAppContent(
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
                layoutStyle = layoutStyle,
                cameFromDesktop = cameFromDesktop,
                detailBackStack = detailBackStack,
                openDetail = openDetail,
                vitals = vitals,
                selectedTabIndex = selectedTabIndex,
                showStatus = showStatus
            )
        }
    }
}
