package com.cyrizo.app.ui.screens

import android.content.Context
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.watchdog.WatchdogConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rows are (package, app label, CPU percent), highest CPU first; details is one status line. */
data class CulpritScanResult(
    val culprits: List<Triple<String, String, Float>>,
    val details: String,
)

/**
 * The timeline's on-demand culprit scan and stop, run through the Max Engine shell. The scan reads
 * the same `top` table the watchdog service reads and skips the same rows: non-app users, bare
 * commands, this app, our own apps unless monitored, and apps the user has allowed.
 */
object MaxEngine {

    suspend fun scanForCulprits(context: Context, threshold: Float): CulpritScanResult = withContext(Dispatchers.IO) {
        val allowed = WatchdogConfig.getAllowedCulprits(context)
        val monitorOwnApps = WatchdogConfig.load(context).monitorOwnApps
        val res = MaxEngineManager.runShellSync("top -b -n 1 -o USER,%CPU,ARGS -s 2 | head -n 15")
        // As in the service, a failed shell call finds nothing rather than failing the scan.
        if (!res.success) {
            return@withContext CulpritScanResult(emptyList(), "Max Engine shell unavailable — start it from the Max tab")
        }
        val byPkg = LinkedHashMap<String, Float>()
        for (line in res.stdout.lines()) {
            // "u0_a123  37.5  com.example.app:remote --flag" gives user, CPU and the command.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size != 3 || !parts[0].startsWith("u0_a")) continue
            val cpu = parts[1].toFloatOrNull() ?: continue
            if (cpu < threshold) continue
            val pkg = parts[2].substringBefore(" ").substringBefore(":")
            if (!pkg.contains(".") || pkg.contains("cyrizo")) continue
            if (!monitorOwnApps && pkg.startsWith("com.honufon.")) continue
            if (allowed.contains(pkg)) continue
            // Several processes of one app (":remote", ":sync") add up to the app's share.
            byPkg[pkg] = (byPkg[pkg] ?: 0f) + cpu
        }
        val pm = context.packageManager
        val culprits = byPkg.entries
            .sortedByDescending { it.value }
            .map { (pkg, cpu) ->
                val label = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                    .getOrDefault(pkg)
                Triple(pkg, label, cpu)
            }
        val details = if (culprits.isEmpty()) {
            "No user app at or above ${threshold.toInt()}% CPU right now"
        } else {
            "${culprits.size} app${if (culprits.size == 1) "" else "s"} at or above ${threshold.toInt()}% CPU"
        }
        CulpritScanResult(culprits, details)
    }

    /** Force-stops the app; throws when the shell refuses, so the caller keeps its row. */
    suspend fun stopCulprit(pkg: String) = withContext(Dispatchers.IO) {
        val res = MaxEngineManager.runShellSync("am force-stop '" + pkg.replace("'", "'\\''") + "'")
        AppLogger.i(AppLogger.Category.MAX, "USER_ACTION stopCulprit($pkg): ok=${res.success}")
        if (!res.success) throw IllegalStateException("force-stop failed for $pkg: ${res.stderr}")
    }
}
