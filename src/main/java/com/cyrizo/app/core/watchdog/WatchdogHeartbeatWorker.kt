/*
 * Runs a periodic background job that reads a device-vitals snapshot, stores it in the timeline
 * database, refreshes the status widget and restarts the watchdog service when its config is
 * enabled. On Android 13 and later, it also tries to relaunch the Shizuku session over wireless
 * ADB if the binder does not answer. schedule registers the job once under a fixed unique name.
 */
package com.cyrizo.app.core.watchdog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.widget.CyriZoStatusWidget
import rikka.shizuku.Shizuku
import java.util.concurrent.TimeUnit

class WatchdogHeartbeatWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val snap = DeviceVitalsReader.readSnapshot(applicationContext)
            VitalsTimelineDb.get(applicationContext).recordSample(snap)
            CyriZoStatusWidget.refreshAll(applicationContext)
            val cfg = WatchdogConfig.load(applicationContext)
            if (cfg.enabled) CyriZoWatchdogService.start(applicationContext)
            // Wireless Max Engine auto-wake: if the user opted in AND the app has the
            // one-time WRITE_SECURE_SETTINGS grant AND we're on Wi-Fi, re-establish the
            // Shizuku wireless-ADB session if it's dropped. Any failure here is logged
            // and the work is retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                MaxEngineManager.isAutoStartEnabled(applicationContext) &&
                applicationContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
                PackageManager.PERMISSION_GRANTED &&
                MaxEngineManager.isWifiConnected(applicationContext)
            ) {
                // runCatching turns a ping exception into false, so an unreachable binder triggers
                // a wireless-ADB start rather than a retry.
                val alive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
                if (!alive) {
                    val (ok, msg) = MaxEngineManager.startServerViaWirelessAdb(applicationContext)
                    AppLogger.i(
                        AppLogger.Category.MAX,
                        "Heartbeat Max Engine auto-wake: ok=$ok ($msg)",
                    )
                }
            }
            Result.success()
        } catch (t: Throwable) {
            AppLogger.w(AppLogger.Category.VITALS, "Heartbeat worker error: ${t.message}")
            // Any throwable, such as a failed database write, skips all later steps, including the
            // widget refresh, and asks WorkManager to run the job again later.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "cyrizo_watchdog_heartbeat"

        fun schedule(context: Context) {
            val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
            // While the user is still locked, nothing is scheduled, so a later call after unlock
            // is needed. If UserManager is unavailable, scheduling goes ahead.
            if (um != null && !um.isUserUnlocked) {
                return
            }
            try {
                // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
                val request = PeriodicWorkRequestBuilder<WatchdogHeartbeatWorker>(
                    15,
                    TimeUnit.MINUTES,
                ).build()
                // KEEP leaves an already-enqueued job and its timing untouched, so repeated calls
                // never reset the period.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            } catch (t: Throwable) {
                AppLogger.w(AppLogger.Category.VITALS, "WorkManager schedule skipped: ${t.message}")
            }
        }
    }
}
