/*
 * Builds the list of installed user apps for the hygiene grid and sorts or filters it by bucket. A
 * scan first checks usage access, then merges usage history from several time windows into one map
 * of last-used time and foreground time per package. Storage sizes are read per package only when
 * that same access is granted. Each non-system app except this one is joined with its package
 * info, sizes and usage into an AuditedAppInfo, and the list is returned sorted by name.
 * filterByBucket then works on that in-memory list alone and makes no system queries.
 */
package com.cyrizo.app.core.apps

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process
import android.os.storage.StorageManager
import com.cyrizo.app.core.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Scans installed user apps and returns enriched metadata for the hygiene grid.
 *
 * Two data sources are merged:
 *   1. [UsageStatsManager] — last-used timestamp + total foreground time (requires PACKAGE_USAGE_STATS)
 *   2. [StorageStatsManager] — APK / data / cache sizes (only queried when usage access is granted)
 */
object AppHygieneScanner {

    /**
     * Checks the usage-stats app-op for this app's own uid and package. Any mode other than
     * MODE_ALLOWED counts as denied, and so does a missing AppOpsManager.
     */
    fun hasUsageAccessPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Runs on the IO dispatcher, so callers may invoke it from the main thread, but it must be
     * called from a coroutine.
     */
    suspend fun scanUserApps(context: Context): List<AuditedAppInfo> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val hasUsageAccess = hasUsageAccessPermission(context)

        // A package missing from this map later reads as 0 for both values.
        val usageMap = mutableMapOf<String, Pair<Long, Long>>() // pkg -> (lastUsed, foreground)
        if (hasUsageAccess) {
            try {
                val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val end = System.currentTimeMillis()
                // Multi-pass merge over daily, weekly, monthly and yearly intervals,
                // keeping the maximum last-used and foreground time per package.
                val intervals = listOf(
                    UsageStatsManager.INTERVAL_DAILY to TimeUnit.DAYS.toMillis(14),
                    UsageStatsManager.INTERVAL_WEEKLY to TimeUnit.DAYS.toMillis(60),
                    UsageStatsManager.INTERVAL_MONTHLY to TimeUnit.DAYS.toMillis(365),
                    UsageStatsManager.INTERVAL_YEARLY to TimeUnit.DAYS.toMillis(730)
                )
                // Each pass keeps the larger of the stored and new value, so pass order does not
                // matter and values are never summed. For example, a daily entry of 2h and a
                // weekly entry of 5h for one package store 5h, not 7h.
                for ((interval, windowMs) in intervals) {
                    // A null result from any window skips that window only.
                    val stats = usm.queryUsageStats(interval, end - windowMs, end) ?: continue
                    stats.forEach { s ->
                        if (s.lastTimeUsed <= 0L && s.totalTimeInForeground <= 0L) return@forEach
                        val prev = usageMap[s.packageName]
                        val lastUsed = maxOf(prev?.first ?: 0L, s.lastTimeUsed)
                        val totalFg = maxOf(prev?.second ?: 0L, s.totalTimeInForeground)
                        usageMap[s.packageName] = lastUsed to totalFg
                    }
                }
                // Also merge the aggregate API results over the same 730-day span.
                val agg = usm.queryAndAggregateUsageStats(end - TimeUnit.DAYS.toMillis(730), end)
                // Merged with the same max rule, so this pass can only raise values that were
                // already stored.
                agg?.forEach { (pkg, stat) ->
                    if (stat.lastTimeUsed <= 0L && stat.totalTimeInForeground <= 0L) return@forEach
                    val prev = usageMap[pkg]
                    val lastUsed = maxOf(prev?.first ?: 0L, stat.lastTimeUsed)
                    val totalFg = maxOf(prev?.second ?: 0L, stat.totalTimeInForeground)
                    usageMap[pkg] = lastUsed to totalFg
                }
            } catch (t: Throwable) {
                // A failure part-way keeps whatever was merged before it, and the scan goes on;
                // apps that were not reached report zero usage.
                AppLogger.w(AppLogger.Category.APPS, "UsageStats query failed: ${t.message}")
            }
        }

        // Without usage access no sizes are queried, so every app's byte counts stay 0.
        val ssm: StorageStatsManager? = if (hasUsageAccess) {
            context.getSystemService(Context.STORAGE_STATS_SERVICE) as? StorageStatsManager
        } else null

        // Apps with FLAG_SYSTEM are dropped, and so is the scanning app itself.
        val results = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .filter { it.packageName != context.packageName }
            .mapNotNull { appInfo ->
                val pkg = appInfo.packageName
                // A blank label falls back to the package name, so sorting by name always has a
                // value.
                val label = pm.getApplicationLabel(appInfo).toString().ifBlank { pkg }
                val pkgInfo = try {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, 0)
                } catch (_: Throwable) {
                    // If package info cannot be read, for example because the package was removed
                    // during the scan, the app is left out of the result.
                    return@mapNotNull null
                }

                var appBytes = 0L
                var dataBytes = 0L
                var cacheBytes = 0L
                if (ssm != null) {
                    try {
                        // Queries only the default storage volume for the current user.
                        val storage = ssm.queryStatsForPackage(
                            StorageManager.UUID_DEFAULT,
                            pkg,
                            Process.myUserHandle()
                        )
                        appBytes = storage.appBytes
                        dataBytes = storage.dataBytes
                        cacheBytes = storage.cacheBytes
                    } catch (_: Throwable) {
                        // sizes unavailable for this package; keep zeros
                    }
                }

                // An app with no merged usage gets lastTimeUsedMs of 0, which is what puts it in
                // NEVER_OPENED.
                val usage = usageMap[pkg]
                AuditedAppInfo(
                    packageName = pkg,
                    appName = label,
                    versionName = pkgInfo.versionName ?: "—",
                    firstInstallTimeMs = pkgInfo.firstInstallTime,
                    lastUpdateTimeMs = pkgInfo.lastUpdateTime,
                    lastTimeUsedMs = usage?.first ?: 0L,
                    totalForegroundTimeMs = usage?.second ?: 0L,
                    appBytes = appBytes,
                    dataBytes = dataBytes,
                    cacheBytes = cacheBytes
                )
            }
            .toList()

        AppLogger.i(
            AppLogger.Category.APPS,
            "Audited ${results.size} user apps (usageAccess=$hasUsageAccess)"
        )

        // The name sort lowercases labels first, so "apple" and "Banana" sort alphabetically
        // regardless of case.
        results.sortedBy { it.appName.lowercase() }
    }

    fun filterByBucket(apps: List<AuditedAppInfo>, bucket: AppHygieneBucket): List<AuditedAppInfo> {
        // The cutoff is taken fresh on each call, so the same list can land in different buckets
        // over time.
        val now = System.currentTimeMillis()
        val ninetyDaysAgo = now - TimeUnit.DAYS.toMillis(90)
        return when (bucket) {
            AppHygieneBucket.ALL -> apps.sortedBy { it.appName.lowercase() }
            // Apps with no recorded last-used timestamp, largest first.
            AppHygieneBucket.NEVER_OPENED -> apps
                .filter { it.lastTimeUsedMs == 0L }
                .sortedByDescending { it.totalBytes }
            // The range starts at 1, so apps with no recorded use stay out of this bucket. With
            // the cutoff at 90 days ago, an app last used 120 days ago is included and one used 30
            // days ago is not. Results are ordered oldest use first.
            AppHygieneBucket.UNTOUCHED_90D -> apps
                .filter { it.lastTimeUsedMs in 1L..ninetyDaysAgo }
                .sortedBy { it.lastTimeUsedMs }
            // This bucket and the two after it only reorder the full list and filter nothing out.
            AppHygieneBucket.BIGGEST -> apps.sortedByDescending { it.totalBytes }
            AppHygieneBucket.RECENTLY_INSTALLED -> apps.sortedByDescending { it.firstInstallTimeMs }
            AppHygieneBucket.MOST_USED -> apps.sortedByDescending { it.totalForegroundTimeMs }
        }
    }
}
