/*
 * Handles boot, locked boot, app update and the custom restart broadcast. It reschedules the
 * heartbeat worker, refreshes the status widget, and starts the watchdog service only when the
 * saved settings have it enabled.
 */
package com.cyrizo.app.core.watchdog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.widget.CyriZoStatusWidget

/**
 * Restarts watchdog components after device boot, app update, or an explicit
 * [ACTION_RESTART_WATCHDOG] broadcast.
 */
class WatchdogBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one with no action, is ignored.
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_RESTART_WATCHDOG,
            -> {
                AppLogger.i(AppLogger.Category.VITALS, "WatchdogBootReceiver triggered: $action")
                // Each runCatching keeps a failure in this step from stopping the later steps,
                // including the service start.
                runCatching { WatchdogHeartbeatWorker.schedule(context) }
                runCatching { CyriZoStatusWidget.refreshAll(context) }
                // Settings live in device-protected storage, so this check can also run on
                // LOCKED_BOOT_COMPLETED before first unlock.
                if (WatchdogConfig.load(context).enabled) {
                    CyriZoWatchdogService.start(context)
                }
            }
        }
    }

    companion object {
        const val ACTION_RESTART_WATCHDOG = "com.honufon.cyrizo.ACTION_RESTART_WATCHDOG"
    }
}
