/*
 * Builds three Compose screens that run shell commands through MaxEngineManager and turn their
 * text output into remembered state. Each screen has a local loader function. LaunchedEffect
 * starts it once, and refresh or action callbacks start it again. The loader sets loading, does
 * its work in the screen's remembered coroutine scope, then publishes the results and clears
 * loading. The process screen parses one top frame into rows and can signal a PID. The CPU screen
 * reads per-core frequency caps and swap devices and can rewrite the caps. The crash screen lists
 * summaries built from WatchdogConfig settings and shares the newest report file.
 */
package com.cyrizo.app.ui.screens

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.watchdog.AppCrashSummary
import com.cyrizo.app.core.watchdog.CrashLoopDetector
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiMetricTile
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are matched as prefixes, not exact names, so "vendor." covers every process starting with
 * that text and "init" covers any name beginning with those letters.
 */
private val PROTECTED_PROCESS_PREFIXES = setOf(
    "system_server", "surfaceflinger", "init", "zygote", "zygote64",
    "servicemanager", "com.android.systemui", "com.android.phone",
    "android.hardware", "vendor.", "cyrizo_max_server",
)

@Composable
fun ProcessXRayScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val processesState = remember { mutableStateOf(emptyList<XRayProcessRow>()) }
    val loading by loadingState
    val error by errorState
    val processes by processesState

    fun load() = loadTop(scope, context, loadingState, errorState, processesState)

    // Keyed on Unit, this runs only when the screen enters composition; every later load comes
    // from the header, retry or row actions.
    LaunchedEffect(Unit) { load() }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ProcessXRayHeader(loading = loading, onRefresh = { load() })
        }
        when {
            loading -> item { ProcessXRayLoading() }
            // The offline card reads the message from errorState itself, and its Start Engine
            // reloads through the same holders.
            error != null -> item {
                ProcessXRayItemContent(errorState, context, onStatusMessage, scope, loadingState, processesState)(this)
            }
            else -> items(processes, key = { it.pid + "_" + it.rawName }) { row ->
                ProcessXRayRow(
                    row = row,
                    onKill = {
                        scope.launch {
                            // kill -9 sends SIGKILL, which the process cannot catch. The load()
                            // after this launch is outside it, so the reload starts without
                            // waiting for the kill to return.
                            val r = MaxEngineManager.runShell("kill -9 ${row.pid}")
                            onStatusMessage(
                                if (r.success) "Terminated ${row.friendlyName}."
                                else r.stderr.ifBlank { "Unable to kill this process." },
                            )
                        }
                        load()
                    },
                    onChallenge = {
                        scope.launch {
                            // A plain kill sends SIGTERM, which lets the process run its own
                            // shutdown handling or ignore the signal.
                            val r = MaxEngineManager.runShell("kill ${row.pid}")
                            val msg = when {
                                r.success -> "Medium Risk warning: sent polite close to ${row.friendlyName}. The system may close it again immediately — only proceed after confirming it is safe."
                                else -> r.stderr.ifBlank { "Unable to close this process." }
                            }
                            onStatusMessage(msg)
                        }
                        load()
                    },
                    onForceStop = ProcessXRayForceStopHandler(
                        scope, row, onStatusMessage, context, loadingState, errorState, processesState,
                    ),
                    // The row's body acts through the same holders, so its actions land in this list.
                    scope = scope, onStatusMessage = onStatusMessage, context = context,
                    loadingState = loadingState, errorState = errorState, processesState = processesState,
                )
            }
        }
    }
}

// Each call takes a fresh snapshot. It clears error first, so a retry after a failure shows
// the loading state instead of the old message.
internal fun loadTop(
    scope: CoroutineScope,
    context: Context,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    processesState: MutableState<List<XRayProcessRow>>,
) {
    // The screen and the row actions hand in the same holders, so each reload lands in the list on screen.
    var loading by loadingState
    var error by errorState
    var processes by processesState
    scope.launch {
        loading = true
        error = null
        // Asks top for one batch frame with five columns, sorted by the third field (%CPU).
        // head keeps the first 45 lines, header lines included, so fewer than 45 process rows
        // come back.
        val res = MaxEngineManager.runShell("top -b -n 1 -o PID,USER,%CPU,RES,ARGS -s 3 | head -n 45")
        if (!res.success) {
            // If the run fails and stderr is blank, the connection hint is shown instead.
            error = res.stderr.ifBlank { "Max Engine is not connected yet. Start Max Engine first." }
            loading = false
            return@launch
        }
        val pm = context.packageManager
        val parsed = mutableListOf<XRayProcessRow>()
        res.stdout.lines().forEach { line ->
            val trimmed = line.trim()
            // top's summary and header lines do not begin with a digit, so only rows that
            // start with a PID are parsed.
            if (trimmed.isEmpty() || !trimmed[0].isDigit()) return@forEach
            // limit = 5 keeps the whole ARGS column, spaces included, in the last part. For
            // example, "812 u0_a201 4.3 150M com.example.app:sync --flag" gives pid 812, user
            // u0_a201, cpu 4.3, mem 150M and args "com.example.app:sync --flag".
            val parts = trimmed.split("\\s+".toRegex(), limit = 5)
            if (parts.size < 5) return@forEach
            val pid = parts[0]
            val user = parts[1]
            val cpu = parts[2]
            val mem = parts[3]
            // Keeps the first word and drops any ":suffix", so "com.example.app:sync --flag"
            // becomes "com.example.app", the form getApplicationInfo looks up.
            val rawName = parts[4].substringBefore(" ").substringBefore(":")
            // Skips the top and sh processes created by this same command.
            if (rawName == "top" || rawName == "sh") return@forEach
            // Names that are not installed packages, such as native daemons or kernel threads,
            // make getApplicationInfo throw, so the raw name is used as the label.
            val appLabel = try {
                val info = pm.getApplicationInfo(rawName, 0)
                pm.getApplicationLabel(info).toString()
            } catch (_: Throwable) {
                rawName
            }
            // Root, kernel threads, core system prefixes and names without a package dot are protected.
            val isProtected = user == "root" || rawName.startsWith("[") ||
                PROTECTED_PROCESS_PREFIXES.any { rawName.startsWith(it) } ||
                !rawName.contains(".")
            parsed.add(
                XRayProcessRow(
                    pid = pid,
                    user = user,
                    cpuPercent = cpu,
                    ramDisplay = mem,
                    rawName = rawName,
                    friendlyName = appLabel,
                    isProtectedSystem = isProtected,
                ),
            )
        }
        // The whole list is replaced in one assignment, so the LazyColumn sees a single state
        // change per load.
        processes = parsed
        loading = false
    }
}

@Composable
fun CpuThrottleInspectorScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loadingState = remember { mutableStateOf(true) }
    val restrictedPerfState = remember { mutableStateOf("Unknown") }
    val cpuLinesState = remember { mutableStateOf(emptyList<String>()) }
    val swapInfoState = remember { mutableStateOf("") }
    val totalRamGbState = remember { mutableStateOf(0) }
    val loading by loadingState
    val restrictedPerf by restrictedPerfState
    val cpuLines by cpuLinesState
    val swapInfo by swapInfoState
    val totalRamGb by totalRamGbState

    fun inspect() = inspectCpuThrottle(scope, context, loadingState, totalRamGbState, restrictedPerfState, cpuLinesState, swapInfoState)

    LaunchedEffect(Unit) { inspect() }

    // Only a value starting with "1" counts as an active cap; "0", "null" or "Unknown" give false.
    val hasSamsungCap = restrictedPerf.startsWith("1")
    // Compares the truncated GiB figure, so 9.9 GiB counts as 9 and gets the keep-on advice.
    val ramPlusAdvice = if (totalRamGb >= 10) {
        "Your phone has $totalRamGb GB RAM — turning Samsung RAM Plus OFF reduces unnecessary flash wear and background swap lag."
    } else {
        "Your phone has $totalRamGb GB RAM — keeping RAM Plus ON can help prevent apps from closing in the background."
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            CpuThrottleCapabilityItem(
                hasSamsungCap = hasSamsungCap,
                loading = loading,
                totalRamGb = totalRamGb,
                restrictedPerf = restrictedPerf,
                cpuLines = cpuLines,
                swapInfo = swapInfo,
                onRefresh = { inspect() },
                onLimit75 = {
                    scope.launch {
                        // Shell arithmetic is integer, so a maximum of 2400000 kHz writes 2400000
                        // × 75 / 100 = 1800000. Only cores with a readable maximum and a writable
                        // scaling file are changed. In a normal Kotlin string, \$ yields the
                        // literal dollar sign for the shell.
                        val r = MaxEngineManager.runShell(
                            "for c in /sys/devices/system/cpu/cpu[0-7]/cpufreq; do " +
                                "[ -r \"\$c/cpuinfo_max_freq\" ] && [ -w \"\$c/scaling_max_freq\" ] && " +
                                "echo \$(( \$(cat \"\$c/cpuinfo_max_freq\") * 75 / 100 )) > \"\$c/scaling_max_freq\"; done",
                        )
                        onStatusMessage(if (r.success) "CPU capped at 75% — than.\"." else r.summary)
                        // Called inside the launch, so the re-read happens after the write has
                        // returned.
                        inspect()
                    }
                },
                onRestore = {
                    scope.launch {
                        // Writes each core's hardware maximum back into scaling_max_freq, which
                        // lifts any cap set earlier.
                        val r = MaxEngineManager.runShell(
                            "for c in /sys/devices/system/cpu/cpu[0-7]/cpufreq; do " +
                                "[ -r \"\$c/cpuinfo_max_freq\" ] && [ -w \"\$c/scaling_max_freq\" ] && " +
                                "cat \"\$c/cpuinfo_max_freq\" > \"\$c/scaling_max_freq\"; done",
                        )
                        onStatusMessage(if (r.success) "CPU restored — than.\"." else r.summary)
                        inspect()
                    }
                },
                // The inspector card's unlock: clears the global restriction, then reads again.
                onUnlock = {
                    scope.launch(
                        block = unlockCpuThrottleBlock(
                            onStatusMessage, scope, context, loadingState, totalRamGbState,
                            restrictedPerfState, cpuLinesState, swapInfoState,
                        ),
                    )
                },
            )
        }

        item { CpuThrottleCpuItem(loading = loading, cpuLines = cpuLines) }

        item {
            CpuThrottleRamPlusItem(
                ramPlusAdvice = ramPlusAdvice,
                swapInfo = swapInfo,
                context = context,
                onStatusMessage = onStatusMessage,
            )
        }
    }
}

internal fun inspectCpuThrottle(
    scope: CoroutineScope,
    context: Context,
    loadingState: MutableState<Boolean>,
    totalRamGbState: MutableState<Int>,
    restrictedPerfState: MutableState<String>,
    cpuLinesState: MutableState<List<String>>,
    swapInfoState: MutableState<String>,
) {
    // The screen and the inspector card hand in the same holders they read.
    var loading by loadingState
    var totalRamGb by totalRamGbState
    var restrictedPerf by restrictedPerfState
    var cpuLines by cpuLinesState
    var swapInfo by swapInfoState
    scope.launch {
        loading = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Integer division truncates to whole GiB, so a device reporting 7.6 GiB shows 7. The
        // value is 0 until the first inspect finishes.
        totalRamGb = (mi.totalMem / (1024 * 1024 * 1024)).toInt()

        // Prints the Samsung performance flag, per-core current/max frequency caps, then swap devices.
        val cmd = buildString {
            // In a raw string, ${'$'} produces a literal dollar sign, so the shell, not
            // Kotlin, expands $(...) and $c. This line prints something like "RDP=0".
            append("""echo "RDP=${'$'}(settings get global restricted_device_performance)"""")
            append("\n")
            // The glob covers only cpu0 to cpu7, so cores numbered above 7 are never listed.
            append("""for c in /sys/devices/system/cpu/cpu[0-7]/cpufreq; do""")
            append("\n")
            // Cores whose frequency files cannot be read produce no line, so fewer than eight
            // CPU entries can come back.
            append("""    if [ -r "${'$'}c/scaling_max_freq" ] && [ -r "${'$'}c/cpuinfo_max_freq" ]; then""")
            append("\n")
            append("""        cur=${'$'}(cat "${'$'}c/scaling_max_freq")""")
            append("\n")
            append("""        mx=${'$'}(cat "${'$'}c/cpuinfo_max_freq")""")
            append("\n")
            // Prints a line like "CPU:cpu4:1804800:2400000"; basename of dirname turns
            // ".../cpu4/cpufreq" into "cpu4".
            append("""        echo "CPU:${'$'}(basename ${'$'}(dirname ${'$'}c)):${'$'}cur:${'$'}mx"""")
            append("\n")
            append("    fi")
            append("\n")
            append("done\n")
            // This marker lets the parser tell the swap table apart from the lines before it.
            append("echo \"SWAP_START\"\n")
            // "|| true" keeps the script's final exit status at zero when /proc/swaps cannot
            // be read.
            append("cat /proc/swaps 2>/dev/null || true")
        }
        val res = MaxEngineManager.runShell(cmd)
        if (res.success) {
            val parsedCpu = mutableListOf<String>()
            val swapBuf = StringBuilder()
            var inSwap = false
            res.stdout.lines().forEach { line ->
                when {
                    line.startsWith("RDP=") -> restrictedPerf = line.removePrefix("RDP=").trim()
                    line.startsWith("CPU:") -> {
                        val p = line.split(":")
                        // Exactly four colon-separated fields are required; any other shape is
                        // skipped.
                        if (p.size == 4) {
                            // cpufreq values are in kHz, so dividing by 1,000,000 gives GHz. A
                            // value that does not parse becomes 0.
                            val cur = (p[2].toLongOrNull() ?: 0L) / 1_000_000.0
                            val mx = (p[3].toLongOrNull() ?: 0L) / 1_000_000.0
                            // Worked example: cur 1.80 and mx 2.40 give 100 × 0.75 = 75%. A
                            // zero maximum reports 100 instead of dividing by zero.
                            val pct = if (mx > 0) (100 * (cur / mx)).toInt() else 100
                            // Produces text like "CPU4: 1.80 GHz / 2.40 GHz (75%)". format
                            // uses the default locale, so the decimal separator can differ
                            // between devices.
                            parsedCpu.add("${p[1].uppercase(Locale.ROOT)}: ${"%.2f".format(cur)} GHz / ${"%.2f".format(mx)} GHz ($pct%)")
                        }
                    }
                    // Branches are checked in order. Once the marker is seen, every later
                    // non-blank line, including the /proc/swaps header, goes into the swap
                    // text.
                    line == "SWAP_START" -> inSwap = true
                    inSwap && line.isNotBlank() -> swapBuf.appendLine(line)
                }
            }
            cpuLines = parsedCpu
            swapInfo = swapBuf.toString().trim()
        } else {
            // On failure only this field changes; cpuLines and swapInfo keep whatever the last
            // successful inspect set.
            restrictedPerf = "Max Engine disconnected"
        }
        loading = false
    }
}

@Composable
fun CrashForensicsScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var crashSummaries by remember { mutableStateOf(emptyList<AppCrashSummary>()) }
    var trimResult by remember { mutableStateOf<String?>(null) }
    // Remembered so the formatter is not rebuilt on every recomposition; month and AM/PM text
    // follow the default locale.
    val timeFmt = remember { SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()) }

    fun load() {
        scope.launch {
            loading = true
            // Settings are read on the calling dispatcher; only building the summaries is moved to
            // the IO dispatcher.
            val settings = WatchdogConfig.load(context)
            crashSummaries = withContext(Dispatchers.IO) { loadCrashSummaries(context, settings) }
            loading = false
        }
    }

    LaunchedEffect(Unit) { load() }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            CrashForensicsHeader(
                trimResult = trimResult,
                onTrim = {
                    scope.launch {
                        // trimCrashLogs runs on the IO dispatcher, and its return value is
                        // reported as the number of files trimmed.
                        val n = withContext(Dispatchers.IO) { trimCrashLogs() }
                        trimResult = "Trimmed $n crash log file(s)."
                        // !! is required because trimResult is delegated and cannot be smart-cast,
                        // even though it was just assigned.
                        onStatusMessage(trimResult!!)
                    }
                },
            )
        }
        item { CrashForensicsActions(loading = loading, onRefresh = { load() }) }
        when {
            loading -> item { CrashForensicsLoading() }
            // The summaries are keyed by packageName below, so each must be distinct; LazyColumn
            // throws on duplicate keys.
            crashSummaries.isEmpty() -> item { CrashForensicsEmpty() }
            else -> items(crashSummaries, key = { it.packageName }) { row ->
                CrashSummaryRow(
                    row = row,
                    timeFmt = timeFmt,
                    onExport = {
                        val path = File(context.filesDir, row.lastFileName).let { src ->
                            if (src.exists()) shareCrashFile(context, src) else {
                                // If the file is not in filesDir, the same name is tried under
                                // cacheDir/crashes. When neither exists, path is null and the user
                                // is told no file was found.
                                val export = File(context.cacheDir, "crashes").resolve(row.lastFileName)
                                if (export.exists()) shareCrashFile(context, export) else null
                            }
                        }
                        onStatusMessage(
                            if (path != null) "Sharing latest report for ${row.appLabel}."
                            else "No exported crash file found for ${row.appLabel}.",
                        )
                    },
                    // The row's copy, share and export report through the screen's status line.
                    onStatusMessage = onStatusMessage, context = context, scope = scope,
                )
            }
        }
    }
}

@Composable
private fun ProcessXRayHeader(loading: Boolean, onRefresh: () -> Unit) {
    OneUiCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Live Processes", style = MaterialTheme.typography.titleLarge)
                Text(
                    "One top snapshot by CPU, read through Max Engine. System processes are locked.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Disabled while a snapshot is running, so taps don't stack reloads.
            OutlinedButton(onClick = onRefresh, enabled = !loading, shape = RoundedCornerShape(12.dp)) { Text("Refresh") }
        }
    }
}

@Composable
private fun ProcessXRayLoading() {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(28.dp))
    }
}

@Composable
private fun ProcessXRayRow(
    row: XRayProcessRow,
    onKill: () -> Unit,
    onChallenge: () -> Unit,
    onForceStop: () -> Unit,
    scope: CoroutineScope,
    onStatusMessage: (String) -> Unit,
    context: Context,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    processesState: MutableState<List<XRayProcessRow>>,
) {
    // A CPU figure top prints oddly colours as nominal.
    val cpuVal = row.cpuPercent.toFloatOrNull() ?: 0f
    OneUiCard {
        // The row's body: name, PID, user, CPU and RAM, and its own requests.
        ProcessXRayRowContent(row, cpuVal, scope, onStatusMessage, context, loadingState, errorState, processesState)(this)
        // Protected processes get no actions at all; the lock line says why.
        Spacer(Modifier.height(8.dp))
        if (row.isProtectedSystem) {
            Text("Protected system process", style = MaterialTheme.typography.labelMedium, color = OneUiColors.statusNominal)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onChallenge, shape = RoundedCornerShape(10.dp)) { Text("Close") }
                OutlinedButton(onClick = onForceStop, shape = RoundedCornerShape(10.dp)) { Text("Force Stop") }
                OutlinedButton(onClick = onKill, shape = RoundedCornerShape(10.dp)) {
                    Text("Kill", color = OneUiColors.statusCritical)
                }
            }
        }
    }
}

@Composable
private fun CpuThrottleCapabilityItem(
    hasSamsungCap: Boolean,
    loading: Boolean,
    totalRamGb: Int,
    restrictedPerf: String,
    cpuLines: List<String>,
    swapInfo: String,
    onRefresh: () -> Unit,
    onLimit75: () -> Unit,
    onRestore: () -> Unit,
    onUnlock: () -> Unit,
) {
    OneUiCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("CPU Speed Cap & RAM Plus", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onRefresh, enabled = !loading, shape = RoundedCornerShape(12.dp)) { Text("Inspect") }
        }
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OneUiMetricTile(
                "70% CPU CAP",
                if (hasSamsungCap) "ACTIVE" else "OFF",
                "Value: $restrictedPerf",
                if (hasSamsungCap) OneUiColors.statusCritical else OneUiColors.statusNominal,
                Modifier.weight(1f),
            )
            // The swap text holds the /proc/swaps header line, so a device is listed only past it.
            OneUiMetricTile(
                "TOTAL RAM",
                "$totalRamGb GB",
                "${cpuLines.size} cores read • swap ${if (swapInfo.lines().size > 1) "on" else "off"}",
                MaterialTheme.colorScheme.primary,
                Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onLimit75, enabled = !loading, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text("Limit to 75%")
            }
            OutlinedButton(onClick = onRestore, enabled = !loading, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text("Restore Max")
            }
        }
        if (hasSamsungCap) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = onUnlock, enabled = !loading, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text("Try Remove Shortcut")
            }
        }
    }
}

@Composable
private fun CpuThrottleCpuItem(loading: Boolean, cpuLines: List<String>) {
    OneUiCard {
        Text("Per-Core Frequency Caps", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        when {
            loading -> CircularProgressIndicator(Modifier.size(24.dp))
            cpuLines.isEmpty() -> Text(
                "No readable cpufreq entries (start Max Engine, then Inspect).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> cpuLines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace) }
        }
    }
}

@Composable
private fun CpuThrottleRamPlusItem(
    ramPlusAdvice: String,
    swapInfo: String,
    context: Context,
    onStatusMessage: (String) -> Unit,
) {
    OneUiCard {
        Text("RAM Plus (Virtual Memory)", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(ramPlusAdvice, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        Text(
            swapInfo.ifBlank { "No swap devices reported." },
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(10.dp))
        // RAM Plus has no public settings action, so the path is given and Settings opened at its root.
        OutlinedButton(
            onClick = {
                onStatusMessage("Settings → Device care → Memory → RAM Plus")
                try {
                    context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) { }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Open Settings") }
    }
}

@Composable
private fun CrashForensicsHeader(trimResult: String?, onTrim: () -> Unit) {
    OneUiCard {
        Text("Crash & Freeze Forensics", style = MaterialTheme.typography.titleLarge)
        Text(
            "App crashes from the system dropbox, grouped per app. 3+ crashes in 2 hours is a loop.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onTrim, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text("Trim Crash Logs")
        }
        if (trimResult != null) {
            Text(trimResult, style = MaterialTheme.typography.bodySmall, color = OneUiColors.statusNominal)
        }
    }
}

@Composable
private fun CrashForensicsActions(loading: Boolean, onRefresh: () -> Unit) {
    Button(onClick = onRefresh, enabled = !loading, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Text("Rescan Crashes")
    }
}

@Composable
private fun CrashForensicsLoading() {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(28.dp))
    }
}

@Composable
private fun CrashForensicsEmpty() {
    OneUiCard {
        Text("No app crashes found", style = MaterialTheme.typography.titleMedium)
        Text(
            "The dropbox holds no app crashes, or Max Engine is not running to read it.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun CrashSummaryRow(
    row: AppCrashSummary,
    timeFmt: SimpleDateFormat,
    onExport: () -> Unit,
    onStatusMessage: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
) {
    // Same loop bar as the watchdog's crash-loop alert.
    val isLoop = row.recent2hCrashes >= 3
    val intervalStr = row.avgIntervalMinutes?.let { " • every ~$it min" } ?: ""
    OneUiCard {
        // The fuller row: counts, last reason, and its copy, share and export-log actions.
        with(CrashForensicsItemContent(row, intervalStr, timeFmt, isLoop, context, onStatusMessage, scope)) { Content() }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onExport, shape = RoundedCornerShape(10.dp)) { Text("Share Report") }
    }
}

/** Where each scan writes the apps' latest crash reports; [trimCrashLogs] clears it. */
@Volatile
private var crashReportDir: File? = null

/**
 * Runs the crash-loop scan with the watchdog's own-app setting, then writes each app's latest
 * dropbox entry to cacheDir/crashes under its [AppCrashSummary.lastFileName], for sharing.
 */
internal fun loadCrashSummaries(context: Context, settings: WatchdogSettings): List<AppCrashSummary> {
    val summaries = CrashLoopDetector.scan(context, settings.monitorOwnApps)
    val dir = File(context.cacheDir, "crashes").apply { mkdirs() }
    crashReportDir = dir
    summaries.forEach { s ->
        val entry = MaxEngineManager.runShellSync("dumpsys dropbox --print ${s.lastCrashRawTs}")
        // Without the entry the report still carries the summary and the reason found.
        runCatching {
            File(dir, s.lastFileName).writeText(
                "${s.appLabel} (${s.packageName}): ${s.totalCrashes} crashes, ${s.recent2hCrashes} in 2h, " +
                    "last ${s.lastCrashRawTs}\n${s.lastReason.orEmpty()}\n\n" +
                    (if (entry.success) entry.stdout else ""),
            )
        }
    }
    return summaries
}

/** Deletes the exported crash reports; returns how many files went. */
internal fun trimCrashLogs(): Int =
    crashReportDir?.listFiles()?.count { it.isFile && it.delete() } ?: 0

/** Opens the share sheet for [file] through the app's FileProvider; returns the shared uri. */
internal fun shareCrashFile(context: Context, file: File): Uri {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "CyriZo crash report: ${file.name}")
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Share crash report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return uri
}
