package com.cyrizo.app.core.watchdog

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.Process
import com.cyrizo.app.core.max.engine.MaxEngineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App Forensics History — per-app foreground time and foreground-service time
 * (UsageStats), RX+TX data (NetworkStatsManager for WIFI and MOBILE), battery
 * contribution (dumpsys batterystats Uid lines), and timeline flags pulled from
 * VitalsTimelineDb notes that mention the package.
 *
 * All IO runs off the main thread (`Dispatchers.IO`). Every source is read
 * defensively: if one throws, its values are simply left empty.
 */
object AppForensicHistoryEngine {

    /** Matches `Uid u0_a123: 4.5` lines from dumpsys batterystats charged section. */
    private val uidPowerRegex = Regex("Uid\\s+u0_a(\\d+):\\s*([0-9.]+)")

    suspend fun load(
        context: Context,
        range: AppHistoryRange,
    ): AppForensicHistoryReport = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // A reset baseline cuts the window short, so only usage after the reset is counted.
        val startMs = maxOf(now - range.durationMs, baselineMs(context))
        val pm = context.packageManager

        // ── Inventory of installed packages ─────────────────────────────────
        val installed = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        val pkgToInfo = HashMap<String, ApplicationInfo>(installed.size)
        val uidToPkgs = HashMap<Int, MutableList<String>>()
        for (ai in installed) {
            pkgToInfo[ai.packageName] = ai
            uidToPkgs.getOrPut(ai.uid) { mutableListOf() }.add(ai.packageName)
        }

        // ── UsageStats: foreground + foreground-service time per package
        val fgTimeMap = HashMap<String, Long>()
        val bgTimeMap = HashMap<String, Long>()
        val lastUsedMap = HashMap<String, Long>()
        runCatching {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            val list = usm?.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startMs, now)
                ?: emptyList()
            for (s in list) {
                val name = s.packageName ?: continue
                // INTERVAL_BEST can return several entries for one package across the window, so
                // the times are added together.
                fgTimeMap[name] = (fgTimeMap[name] ?: 0L) + s.totalTimeInForeground
                bgTimeMap[name] = (bgTimeMap[name] ?: 0L) + s.totalTimeForegroundServiceUsed
                val lt = s.lastTimeUsed
                // Only the latest lastTimeUsed among a package's entries is kept.
                if (lt > (lastUsedMap[name] ?: 0L)) lastUsedMap[name] = lt
            }
        }

        // ── NetworkStatsManager: WIFI + MOBILE bytes per UID over the window
        val wifiByUid = HashMap<Int, Long>()
        val mobileByUid = HashMap<Int, Long>()
        runCatching {
            val nsm = context.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager
            if (nsm != null) {
                collectNetworkBuckets(nsm, ConnectivityManager.TYPE_WIFI, startMs, now, wifiByUid)
                collectNetworkBuckets(nsm, ConnectivityManager.TYPE_MOBILE, startMs, now, mobileByUid)
            }
        }

        // ── Battery contribution: dumpsys batterystats --charged ─────────────
        // Uses the cumulative `--charged` table, not a per-window delta.
        val powerByUid = HashMap<Int, Double>()
        runCatching {
            val res = MaxEngineManager.runShellSync(
                "dumpsys batterystats --charged | grep 'Uid u0_a' | head -n 60",
            )
            if (res.success && res.stdout.isNotBlank()) {
                for (line in res.stdout.lines()) {
                    val m = uidPowerRegex.find(line) ?: continue
                    val rel = m.groupValues[1].toIntOrNull() ?: continue
                    val mah = m.groupValues[2].toDoubleOrNull() ?: continue
                    // Battery lines name app UIDs by their offset from 10000, so u0_a123 becomes
                    // UID 10123, matching ApplicationInfo.uid and the NetworkStats bucket UID.
                    val realUid = Process.FIRST_APPLICATION_UID + rel
                    // Readings of 0.05 mAh or less are dropped, and a row kept on power alone
                    // needs at least 0.5 mAh.
                    if (mah > 0.05) powerByUid[realUid] = mah // skip noise <0.05mAh
                }
            }
        }

        // ── Timeline correlation — match package/app label against note text ─
        val timelineNotes = VitalsTimelineDb.get(context)
            .queryRange(
                range = when (range) {
                    AppHistoryRange.DAY -> TimelineRange.DAY
                    AppHistoryRange.WEEK -> TimelineRange.WEEK
                    AppHistoryRange.MONTH -> TimelineRange.MONTH
                },
                limit = 1000,
            )
            .mapNotNull { it.note }

        // ── Build the row set ────────────────────────────────────────────────
        // Every package that has any signal on any axis is a candidate.
        val candidatePkgs = linkedSetOf<String>().apply {
            addAll(fgTimeMap.keys)
            addAll(bgTimeMap.keys)
            // Map uid-keyed stats back to package names for the installed set.
            (wifiByUid.keys + mobileByUid.keys + powerByUid.keys).forEach { uid ->
                uidToPkgs[uid]?.firstOrNull()?.let { add(it) }
            }
        }
        val rows = candidatePkgs.mapNotNull { pkg ->
            val info = pkgToInfo[pkg] ?: return@mapNotNull null
            val uid = info.uid
            val fg = fgTimeMap[pkg] ?: 0L
            val bg = bgTimeMap[pkg] ?: 0L
            // The WIFI value is received plus sent bytes, and the MOBILE value on the next line is
            // the same. Each is stored in the field named for its network.
            val wifi = wifiByUid[uid] ?: 0L
            val mobile = mobileByUid[uid] ?: 0L
            val power = powerByUid[uid]
            val lastUsed = lastUsedMap[pkg] ?: 0L
            // Skip rows with negligible signal on every axis.
            if (fg < 10_000 && bg < 10_000 && (wifi + mobile) < 100_000 && (power ?: 0.0) < 0.5) {
                null
            } else {
                val label = try {
                    pm.getApplicationLabel(info).toString()
                } catch (_: Throwable) { pkg.substringAfterLast(".") }
                // Substring match: note text references app either by label or package name.
                val flags = timelineNotes.count {
                    it.contains(pkg, ignoreCase = true) || it.contains(label, ignoreCase = true)
                }
                AppForensicStat(
                    packageName = pkg,
                    appName = label,
                    uid = uid,
                    screenOnMs = fg,
                    backgroundServiceMs = bg,
                    wifiBytes = wifi,
                    mobileBytes = mobile,
                    powerMah = power,
                    heatOrAlertFlags = flags,
                    lastUsedMs = lastUsed,
                )
            }
        }

        val totalFg = rows.sumOf { it.screenOnMs }
        val totalBg = rows.sumOf { it.backgroundServiceMs }
        val totalData = rows.sumOf { it.totalDataBytes }

        AppForensicHistoryReport(
            apps = rows,
            totalScreenOnMs = totalFg,
            totalBackgroundMs = totalBg,
            totalDataBytes = totalData,
            hasPowerData = powerByUid.isNotEmpty(),
        )
    }

    /** Accumulates NetworkStats summary buckets into [out] (uid → bytes). */
    private fun collectNetworkBuckets(
        nsm: NetworkStatsManager,
        networkType: Int,
        startMs: Long,
        endMs: Long,
        out: MutableMap<Int, Long>,
    ) {
        runCatching {
            // This return leaves collectNetworkBuckets, not just the lambda, so a null summary
            // adds nothing to out.
            val stats = nsm.querySummary(networkType, null, startMs, endMs) ?: return
            val bucket = NetworkStats.Bucket()
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket)
                val uid = bucket.uid
                // UIDs below 10000 belong to the system, so only app UIDs are summed. This matches
                // the uid-to-package lookup built from installed apps.
                if (uid < Process.FIRST_APPLICATION_UID) continue // skip root/system aggregates
                val sum = bucket.rxBytes + bucket.txBytes
                if (sum > 0) out[uid] = (out[uid] ?: 0L) + sum
            }
            stats.close()
        }
    }

    /** Resets the local baseline to now: later loads count only what happens from this moment. */
    suspend fun clear(context: Context) = withContext(Dispatchers.IO) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(KEY_BASELINE_MS, System.currentTimeMillis()).commit()
    }

    private fun baselineMs(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_BASELINE_MS, 0L)

    private const val PREFS_NAME = "cyrizo_app_history"
    private const val KEY_BASELINE_MS = "baseline_reset_ms"

    fun formatDuration(ms: Long): String {
        // Under a minute this shows whole seconds, at least 1, so 400 ms gives "1s" and 59,999 ms
        // gives "59s".
        if (ms < 60_000) return "${(ms / 1000).coerceAtLeast(1)}s"
        val totalMin = ms / 60_000
        val h = totalMin / 60
        val m = totalMin % 60
        // Leftover seconds are dropped, so 3,720,000 ms (62 min) gives "1h 2m" and 150,000 ms
        // gives "2m".
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }
}
