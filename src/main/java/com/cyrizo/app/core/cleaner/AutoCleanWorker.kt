/*
 * Runs auto-clean as a periodic WorkManager job kept under one unique name, which schedule and
 * cancel manage. doWork calls runSafeAutoClean, which reads settings, optionally runs a shell
 * cache trim, empties the app's cache directory, compares data-partition free space before and
 * after, and stores the summary through AutoCleanConfig.recordRun.
 */
package com.cyrizo.app.core.cleaner

import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.ui.components.formatBytes
import java.util.concurrent.TimeUnit

class AutoCleanWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Returns success for every summary produced; the summary itself is only logged.
     */
    override suspend fun doWork(): Result {
        val summary = runSafeAutoClean(applicationContext)
        AppLogger.i(AppLogger.Category.CLEANER, "Scheduled Auto-Clean finished: $summary")
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "cyrizo_scheduled_autoclean"

        fun schedule(context: Context, cadence: AutoCleanCadence) {
            // The period equals the cadence's day count (WEEKLY gives 7 days); UPDATE replaces an
            // existing job under this name.
            val req = PeriodicWorkRequest.Builder(AutoCleanWorker::class.java, cadence.days, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        suspend fun runSafeAutoClean(context: Context): String {
            val settings = AutoCleanConfig.load(context)
            val stat = StatFs(Environment.getDataDirectory().path)
            // Free bytes are sampled before any deletion so the difference reflects this run's
            // cleaning.
            val beforeFree = stat.availableBytes

            var trimmedMax = false
            if (settings.includeMaxCacheTrim) {
                val res = MaxEngineManager.runShell("pm trim-caches 999999999999")
                // Only a successful shell result switches the summary to the Max wording.
                trimmedMax = res.success
            }
            // Internal app cache always swept (safe)
            try { context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() } } catch (_: Throwable) {}

            val afterFree = StatFs(Environment.getDataDirectory().path).availableBytes
            // Clamps to zero: 100 MB free before and 98 MB after, from other writes, reports 0.
            val reclaimed = (afterFree - beforeFree).coerceAtLeast(0L)

            val msg = if (trimmedMax) "Safe sweep + Max system cache trim reclaimed ${formatBytes(reclaimed)}"
            else "Safe temp sweep complete (reclaimed ${formatBytes(reclaimed)})"
            AutoCleanConfig.recordRun(context, msg)
            return msg
        }
    }
}
