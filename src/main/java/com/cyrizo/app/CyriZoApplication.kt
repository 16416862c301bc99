/*
 * Initializes app-wide services at process start in a fixed order: logging first, then tier and
 * engine setup, watchdog notification channels, the heartbeat job and finally the watchdog
 * service. Each step after logging is wrapped in runCatching, so one failing init never blocks the
 * ones after it. The last step installs a process-wide uncaught-exception handler that writes the
 * stack trace to the on-device log and then chains to whatever handler was installed before.
 */
package com.cyrizo.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.UserManager
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.watchdog.CyriZoWatchdogService
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogHeartbeatWorker
import java.io.PrintWriter
import java.io.StringWriter
import org.lsposed.hiddenapibypass.HiddenApiBypass

class CyriZoApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Exempt all hidden APIs from the framework's hidden-API restrictions so
        // reflective access to them is not denied.
        //
        // Wrapped in try/catch so a failure here never crashes startup before
        // logging is initialized.
        try {
            HiddenApiBypass.addHiddenApiExemptions("")
        } catch (e: Throwable) {
            // Bypass unavailable on this build — continue.
        }

        // Must be initialized before anything else so every subsequent
        // log entry is captured.
        AppLogger.init(this)

        // Nothing below is allowed to kill the whole process before the next
        // step runs.
        runCatching { TierManager.init(this) }

        // The result of runCatching is discarded, so a failed engine init leaves no log entry from
        // this method.
        runCatching { MaxEngineManager.init(this) }

        // Create watchdog notification channels before anything that may post
        // a notification on them.
        runCatching { CyriZoWatchdogService.ensureChannels(this) }

        // Only schedule the periodic heartbeat once the user has unlocked the
        // device since boot (or if the unlock state can't be determined).
        val userManager = getSystemService(Context.USER_SERVICE) as? UserManager
        // A null UserManager counts as unlocked, so the heartbeat is still scheduled in that case.
        // When the user is still locked, nothing in this method schedules it later.
        val unlockedSinceBoot = userManager == null || userManager.isUserUnlocked
        if (unlockedSinceBoot) {
            runCatching { WatchdogHeartbeatWorker.schedule(this) }
        }

        // Start the watchdog service if the user has enabled it.
        runCatching {
            // A failure while loading the config skips starting the service, the same as enabled
            // being false, because both sit inside one runCatching.
            val watchdogConfig = WatchdogConfig.load(this)
            if (watchdogConfig.enabled) {
                CyriZoWatchdogService.start(this)
            }
        }

        AppLogger.i(
            AppLogger.Category.SYSTEM,
            "CyriZo v1.0.1.53 (com.example.cyrizo.debug) " +
                "started on ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT})"
        )

        // Capture any uncaught exception (on any thread) to the persistent
        // on-device log before the process dies, then hand off to the
        // previous handler so normal crash behavior is unchanged.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // This handler is installed last, so exceptions thrown earlier in onCreate reach only the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                AppLogger.e(
                    AppLogger.Category.SYSTEM,
                    "FATAL UNCAUGHT EXCEPTION on thread ${thread.name}:\n$sw",
                    throwable
                )
            }
            // This call sits outside runCatching, so the previous handler still runs even if
            // logging fails. When no handler was set before, nothing further happens here after
            // logging.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
