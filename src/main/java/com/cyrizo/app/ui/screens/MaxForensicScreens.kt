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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.watchdog.AppCrashSummary
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.ui.theme.OneUiDimens
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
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
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var processes by remember { mutableStateOf(emptyList<XRayProcessRow>()) }

    // Each call takes a fresh snapshot. It clears error first, so a retry after a failure shows
    // the loading state instead of the old message.
    fun load() {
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
                        cpu = cpu,
                        mem = mem,
                        rawName = rawName,
                        appLabel = appLabel,
                        isProtected = isProtected,
                    ),
                )
            }
            // The whole list is replaced in one assignment, so the LazyColumn sees a single state
            // change per load.
            processes = parsed
            loading = false
        }
    }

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
            // The !! is needed because error is a delegated property, which Kotlin cannot
            // smart-cast after the null check.
            error != null -> item { ProcessXRayError(error = error!!, onRetry = { load() }) }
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
                                if (r.success) "Terminated ${row.appLabel}."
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
                                r.success -> "Medium Risk warning: sent polite close to ${row.appLabel}. The system may close it again immediately — only proceed after confirming it is safe."
                                else -> r.stderr.ifBlank { "Unable to close this process." }
                            }
                            onStatusMessage(msg)
                        }
                        load()
                    },
                )
            }
        }
    }
}

@Composable
fun CpuThrottleInspectorScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var restrictedPerf by remember { mutableStateOf("Unknown") }
    var cpuLines by remember { mutableStateOf(emptyList<String>()) }
    var swapInfo by remember { mutableStateOf("") }
    var totalRamGb by remember { mutableStateOf(0) }

    fun inspect() {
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
                )
            }
        }
    }
}
