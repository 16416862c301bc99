/*
 * Builds a list screen for controlling apps, whose rows come from one of three strategies picked
 * by mode: a carrier and preload bloat filter, all user apps, or a merged restore list. A local
 * load() runs on the composition's coroutine scope. It asks the engine shell for the
 * disabled-package list, reads installed apps from PackageManager and writes sorted rows into
 * shared state. LaunchedEffect calls load() whenever mode changes, and the retry button calls it
 * again. The rows and engineOffline holders are handed to the toolbar, header and row items, so
 * they share the state this list renders from.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiSectionHeader
import com.cyrizo.app.ui.theme.OneUiDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Exact package-name lookup used two ways in DEBLOATER mode: to admit a package and to supply its
 * status note. Packages matched only by substring fall back to a generic note.
 */
private val KNOWN_CARRIER_OEM_BLOAT: Map<String, String> = mapOf(
    "com.verizon.mips.services" to "Carrier Bloat (Safe to Freeze)",
    "com.verizon.llkagent" to "Carrier Telemetry (Safe to Freeze)",
    "com.vzw.hss.myverizon" to "Carrier App (Safe to Freeze)",
    "com.att.dh" to "Carrier App (Safe to Freeze)",
    "com.tmobile.pr.adapt" to "Carrier App (Safe to Freeze)",
    "com.facebook.system" to "Preloaded Meta Installer (Safe to Freeze)",
    "com.facebook.appmanager" to "Preloaded Meta Manager (Safe to Freeze)",
    "com.facebook.services" to "Preloaded Meta Services (Safe to Freeze)",
    "com.samsung.android.bixby.agent" to "OEM Assistant (Safe to Freeze)",
    "com.samsung.android.app.spage" to "Samsung Free Feed (Safe to Freeze)",
    "com.samsung.android.game.gamehome" to "Gaming Hub (Safe to Freeze)",
    "com.samsung.android.aremoji" to "AR Emoji (Safe to Freeze)",
    "com.microsoft.appmanager" to "Preloaded Link to Windows (Caution)",
    "com.deceptive.aura.oobe" to "Carrier App Installer (Safe to Freeze)",
    "com.dti.att" to "Carrier App Installer (Safe to Freeze)",
    "com.ironsrc.aura.tmo" to "Carrier App Installer (Safe to Freeze)"
)

@Composable
fun MaxAppControlScreen(
    mode: MaxAppControlMode,
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the empty-state item shows until the first load completes; each load
    // replaces the whole list rather than editing it.
    val rows = remember { mutableStateOf<List<MaxAppControlRow>>(emptyList()) }
    // Starts false, so no offline banner appears before the first load reports a shell result.
    val engineOffline = remember { mutableStateOf(false) }
    val loadJob = remember { mutableStateOf<Job?>(null) }

    /**
     * Reload the row list using the strategy for each mode:
     *
     * - DEBLOATER: known carrier/OEM bloat plus system packages whose names
     *   contain carrier or preload vendor markers.
     *
     * - FREEZER: all user apps except this app itself.
     *
     * - UNDO_LOG: union of MaxUndoLogStore records AND `pm list packages -d`.
     */
    fun load() {
        // Each call starts a job in the composition-bound scope and cancels the one before it, so
        // rows come from the latest mode's load only.
        loadJob.value?.cancel()
        loadJob.value = scope.launch {
            // Fetch disabled packages up front (all modes need this).
            val disabledResult = MaxEngineManager.runShell("pm list packages -d")
            // Recomputed on every load, so a successful retry clears the banner.
            engineOffline.value = !disabledResult.success
            // Output lines look like package:com.example.app, and trimming plus removing the
            // prefix yields com.example.app. Blank lines from trailing newlines are dropped. On
            // failure the set is empty, and disabled state below then rests only on
            // ApplicationInfo.enabled.
            val disabledPackagesSet: Set<String> = if (disabledResult.success)
                disabledResult.stdout.lines()
                    .map { it.trim().removePrefix("package:") }
                    .filter { it.isNotBlank() }
                    .toSet()
            else emptySet()

            val pm = context.packageManager

            // Fetch all installed packages via PackageManager directly.
            val allInstalled = pm.getInstalledApplications(0)

            // The when is an exhaustive expression, so adding a mode value forces a new branch
            // here.
            rows.value = when (mode) {
                MaxAppControlMode.DEBLOATER -> {
                    // Show known carrier/OEM bloat packages OR SYSTEM packages
                    // that contain specific vendor names like verizon, att, tmobile, vzw.
                    val matched = allInstalled.filter { ai ->
                        val bloatReason = KNOWN_CARRIER_OEM_BLOAT[ai.packageName]
                        // A known entry is admitted at once, whether or not it is a system app.
                        if (bloatReason != null) return@filter true
                        
                        // Substring markers apply only to system packages, so a user-installed app
                        // with a matching name appears only if it is in the known map.
                        val isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                        if (isSystem) {
                            // Plain substring tests: a system package named com.example.att.helper
                            // matches through "att.".
                            ai.packageName.contains("verizon") || 
                            ai.packageName.contains("vzw") || 
                            ai.packageName.contains("att.") || 
                            ai.packageName.contains("tmobile") || 
                            ai.packageName.contains("facebook.") ||
                            ai.packageName.contains("ironsrc") ||
                            ai.packageName.contains("aura.")
                        } else {
                            false
                        }
                    }
                    // A row counts as disabled if either source says so: the shell list, or a
                    // false enabled flag in the installed-app data.
                    matched.map { ai ->
                        MaxAppControlRow(
                            packageName = ai.packageName,
                            label = pm.getApplicationLabel(ai).toString(),
                            disabled = ai.packageName in disabledPackagesSet || !ai.enabled,
                            statusNote = KNOWN_CARRIER_OEM_BLOAT[ai.packageName] ?: "Carrier / Preload (Safe to Freeze)",
                        )
                    }.sortedBy { it.label.lowercase() }
                }

                // Lists every non-system app except the running one, so this screen never offers
                // to freeze itself.
                MaxAppControlMode.FREEZER -> {
                    // compareByDescending on a Boolean puts true first. Rows (Zed, frozen) and
                    // (Alpha, active) order as Zed then Alpha, and ties sort by lowercase label.
                    allInstalled
                        .filter {
                            // Exclude system APKs.
                            (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
                            // Exclude this app itself
                            it.packageName != context.packageName
                        }
                        .map { ai ->
                            MaxAppControlRow(
                                packageName = ai.packageName,
                                label = pm.getApplicationLabel(ai).toString(),
                                disabled = ai.packageName in disabledPackagesSet || !ai.enabled,
                                statusNote = if (ai.packageName in disabledPackagesSet || !ai.enabled)
                                    "Frozen (Inert)"
                                else
                                    "Active User App",
                            )
                        }
                        // Disabled rows first, then A–Z by label.
                        .sortedWith(
                            compareByDescending<MaxAppControlRow> { it.disabled }
                                .thenBy { it.label.lowercase() }
                        )
                }

                MaxAppControlMode.UNDO_LOG -> {
                    // Union of locally-tracked logs AND live OS-level disabled list.
                    val localLog = MaxUndoLogStore.listLogged(context)
                    // Concatenation followed by distinct keeps the first occurrence of each name.
                    // Logged a, b plus disabled b, c gives a, b, c, which keeps LazyColumn keys
                    // unique.
                    val merged = (localLog + disabledPackagesSet).distinct()
                    merged.mapNotNull { pkg ->
                        try {
                            // getApplicationInfo throws for a package no longer installed. The
                            // catch turns such entries into null, so mapNotNull drops them from
                            // the list.
                            val ai = pm.getApplicationInfo(pkg, 0)
                            // The status note is the same for every row here, whatever the
                            // disabled flag says.
                            MaxAppControlRow(
                                packageName = pkg,
                                label = pm.getApplicationLabel(ai).toString(),
                                disabled = pkg in disabledPackagesSet || !ai.enabled,
                                statusNote = "Frozen \u2014 1-tap restore with all data intact",
                            )
                        } catch (_: Throwable) {
                            null
                        }
                    }.sortedBy { it.label.lowercase() }
                }
            }
        }
    }

    // Keyed on mode, so switching modes cancels the running effect and reloads. Recomposition with
    // the same mode does not reload.
    LaunchedEffect(mode) {
        load()
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Shown only while the last shell call failed; rows may still be present, built from
        // PackageManager data and the local log.
        if (engineOffline.value) {
            item {
                androidx.compose.material3.ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = androidx.compose.material3.CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            text = "⚠️ Cyrizo Engine is Offline",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Text(
                            text = "Unable to retrieve the live package list via ADB shell. Only the local log store may be visible, or package state may be stale. Tap below to retry.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Reports the retry first, then reruns the same load, which rechecks the
                        // shell and rebuilds rows.
                        OutlinedButton(
                            onClick = {
                                onStatusMessage("Retrying engine connection...")
                                load()
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Initialize / Restart Engine Bridge")
                        }
                    }
                }
            }
        }
        // The toolbar is always the first list item after any banner, and it receives the same
        // state holders that load() writes.
        item {
            ToolbarItem(
                scope = scope,
                context = context,
                mode = mode,
                engineOffline = engineOffline,
                rows = rows
            )
        }

        // The empty state also covers the moment before the first load finishes, not only a
        // genuinely empty result.
        if (rows.value.isEmpty()) {
            item {
                EmptyStateItem(mode = mode)
            }
        } else {
            item {
                RowsHeaderItem(rows = rows)
            }

            // Keying by package name lets Compose keep each row's item state across reloads and
            // reorders. This requires names to be unique, which every branch of load() ensures.
            items(rows.value, key = { it.packageName }) { row ->
                AppRowItem(
                    row = row,
                    scope = scope,
                    context = context,
                    onStatusMessage = onStatusMessage,
                    engineOffline = engineOffline,
                    rows = rows,
                    mode = mode
                )
            }
        }
    }
}

/**
 * What each mode does, and a refresh that re-reads only the disabled flags through the engine, so
 * a package frozen or restored elsewhere shows its state without rebuilding the list.
 */
@Composable
private fun ToolbarItem(
    scope: CoroutineScope,
    context: Context,
    mode: MaxAppControlMode,
    engineOffline: MutableState<Boolean>,
    rows: MutableState<List<MaxAppControlRow>>,
) {
    OneUiCard {
        Text(
            when (mode) {
                MaxAppControlMode.DEBLOATER -> "Carrier and preload packages, frozen for your user only. Nothing is uninstalled."
                MaxAppControlMode.FREEZER -> "Freeze a user app so it cannot run at all, then restore it with its data intact."
                MaxAppControlMode.UNDO_LOG -> "Every package CyriZo froze, plus any the system reports disabled."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    val res = MaxEngineManager.runShell("pm list packages -d")
                    engineOffline.value = !res.success
                    if (!res.success) return@launch
                    val disabledNow = res.stdout.lines().map { it.trim().removePrefix("package:") }.toSet()
                    val pm = context.packageManager
                    rows.value = rows.value.map { row ->
                        // A package gone since the load keeps its last known state.
                        val enabled = runCatching { pm.getApplicationInfo(row.packageName, 0).enabled }.getOrDefault(true)
                        row.copy(disabled = row.packageName in disabledNow || !enabled)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Refresh Status") }
    }
}

@Composable
private fun EmptyStateItem(mode: MaxAppControlMode) {
    OneUiCard {
        Text(
            when (mode) {
                MaxAppControlMode.DEBLOATER -> "No carrier or preload bloat found on this phone."
                MaxAppControlMode.FREEZER -> "No user apps to freeze."
                MaxAppControlMode.UNDO_LOG -> "Nothing is frozen. Packages you freeze appear here for 1-tap restore."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun RowsHeaderItem(rows: MutableState<List<MaxAppControlRow>>) {
    OneUiSectionHeader("${rows.value.size} apps • ${rows.value.count { it.disabled }} frozen")
}

@Composable
private fun AppRowItem(
    row: MaxAppControlRow,
    scope: CoroutineScope,
    context: Context,
    onStatusMessage: (String) -> Unit,
    engineOffline: MutableState<Boolean>,
    rows: MutableState<List<MaxAppControlRow>>,
    mode: MaxAppControlMode,
) {
    OneUiCard {
        MaxAppControlRowContent(row, scope, context, onStatusMessage, mode, engineOffline, rows)
    }
}
