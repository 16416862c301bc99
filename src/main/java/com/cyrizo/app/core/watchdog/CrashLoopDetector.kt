/*
 * Reads the crash entries from the dropbox dump, groups their timestamps by package and ranks
 * packages by how often they crashed. scan runs one shell command and walks its lines as a small
 * state machine: a header line arms a pending timestamp, and the next Process line uses it up. It
 * then builds one summary per package and sorts them. The first few summaries each cost one more
 * shell call, which pulls a short exception line from that entry's printed text.
 */
package com.cyrizo.app.core.watchdog

import android.content.Context
import com.cyrizo.app.core.max.engine.MaxEngineManager
import java.text.SimpleDateFormat
import java.util.Locale

object CrashLoopDetector {

    /**
     * No time zone is set, so header timestamps are read in the device's default zone.
     */
    private val dropboxTsFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val headerRegex = Regex("^(\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})\\s+data_app_crash")
    private val processRegex = Regex("Process:\\s*([a-zA-Z0-9._]+)")

    /**
     * Scans dumpsys dropbox for app crash events.
     * If [includeAllowed] is true, packages from the allowed culprits list are not filtered out.
     * The latest crash reason is fetched for the first [fetchReasonForTop] entries.
     */
    fun scan(
        context: Context,
        monitorOwnApps: Boolean,
        includeAllowed: Boolean = false,
        fetchReasonForTop: Int = 3
    ): List<AppCrashSummary> {
        val res = MaxEngineManager.runShellSync("dumpsys dropbox data_app_crash")
        if (!res.success || res.stdout.isBlank()) return emptyList()

        val allowed = if (includeAllowed) emptySet() else WatchdogConfig.getAllowedCulprits(context)
        // 120 minutes is 7,200,000 ms before the time of the scan.
        val twoHoursAgo = System.currentTimeMillis() - (120L * 60 * 1000)

        // Map of pkg -> list of (timestampMs, rawTs)
        val perApp = mutableMapOf<String, MutableList<Pair<Long, String>>>()

        var pendingTsMs: Long? = null
        var pendingRawTs: String? = null

        for (line in res.stdout.lines()) {
            val t = line.trim()

            // Extract timestamp from the dropbox entry header
            val headerMatch = headerRegex.find(t)
            if (headerMatch != null) {
                pendingRawTs = headerMatch.groupValues[1]
                // If the timestamp cannot be parsed, pendingTsMs stays null, so the Process line
                // of that block is ignored.
                pendingTsMs = runCatching { dropboxTsFmt.parse(pendingRawTs)?.time }.getOrNull()
                continue
            }

            // After a header, we look for the 'Process: ' line anywhere in the block
            if (pendingTsMs != null && pendingRawTs != null) {
                val procMatch = processRegex.find(t)
                if (procMatch != null) {
                    // A subprocess name such as "com.foo.bar:remote" becomes "com.foo.bar", so its
                    // crashes count under the package.
                    val pkg = procMatch.groupValues[1].substringBefore(":")
                    // Names without a dot are dropped, as are names that contain the excluded
                    // substring or appear in the allowed set.
                    if (pkg.contains(".") && !pkg.contains("cyrizo") && pkg !in allowed) {
                        if (monitorOwnApps || !pkg.startsWith("com.example.vendor.")) {
                            perApp.getOrPut(pkg) { mutableListOf() }.add(pendingTsMs to pendingRawTs)
                        }
                    }
                    // Reset after finding the process for this event
                    pendingTsMs = null
                    pendingRawTs = null
                }
            }
        }

        val pm = context.packageManager

        val summaries = perApp.map { (pkg, times) ->
            val timesSorted = times.sortedBy { it.first }
            val recent2h = timesSorted.filter { it.first >= twoHoursAgo }
            // Every key in perApp was created with one entry added at once, so last() never runs
            // on an empty list.
            val (ts, raw) = timesSorted.last()

            val avgIntervalMinutes = if (timesSorted.size >= 2) {
                val lastEvents = timesSorted.takeLast(5)
                val diffMs = lastEvents.last().first - lastEvents.first().first
                // Example: if the last five crashes are at 0, 10, 20, 30 and 40 minutes, the
                // result is 40 / 4 = 10. An average under one minute rounds up to 1. Identical
                // timestamps give null.
                if (diffMs > 0) (diffMs / (lastEvents.size - 1) / 60_000L).toInt().coerceAtLeast(1)
                else null
            } else null

            // If the package cannot be looked up, the label falls back to the last segment of its
            // name.
            val label = runCatching {
                val appInfo = pm.getApplicationInfo(pkg, 0)
                pm.getApplicationLabel(appInfo).toString()
            }.getOrElse { pkg.substringAfterLast(".") }

            AppCrashSummary(
                packageName = pkg,
                appLabel = label,
                totalCrashes = timesSorted.size,
                recent2hCrashes = recent2h.size,
                lastCrashMs = ts,
                lastCrashRawTs = raw,
                avgIntervalMinutes = avgIntervalMinutes,
                lastReason = null
            )
        }

        // Crashes in the last two hours come first, then the total count, then the most recent
        // crash.
        val sorted = summaries.sortedWith(
            compareByDescending<AppCrashSummary> { it.recent2hCrashes }
                .thenByDescending { it.totalCrashes }
                .thenByDescending { it.lastCrashMs }
        )

        if (fetchReasonForTop <= 0) return sorted
        return sorted.mapIndexed { i, summary ->
            if (i < fetchReasonForTop) {
                summary.copy(lastReason = fetchLatestCrashReason(summary.lastCrashRawTs))
            } else summary
        }
    }

    private fun fetchLatestCrashReason(rawTs: String): String? {
        // The raw header timestamp picks the entry to print, and only its first 45 lines are read.
        val res = MaxEngineManager.runShellSync("dumpsys dropbox --print $rawTs | head -n 45")
        if (!res.success || res.stdout.isBlank()) return null
        val lines = res.stdout.lines().map { it.trim() }
        val exceptionLine = lines.firstOrNull {
            it.startsWith("Caused by:") || it.contains("Exception:") || it.contains("Error:")
        }
        // Returns null when none of the first 45 lines looks like an exception, and otherwise at
        // most 140 characters.
        return exceptionLine?.take(140)
    }
}
