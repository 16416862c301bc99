/*
 * Runs a foreground service that samples device vitals in a loop and evaluates heat, drain,
 * low-battery, charge-limit and crash-loop rules. It records every sample, with any alert note, to
 * a local timeline database, and refreshes an ongoing status notification and the home widget.
 * onStartCommand loads settings, goes foreground, then starts the loop. Each tick calls
 * evaluateAlerts, which reads and updates the instance's counters and timestamps to space out
 * alerts, and runs corrective shell and app actions through MaxEngineManager and StopRulesEngine.
 * Alerts are stored, then shown. The companion object creates channels, starts and stops the
 * service, lists, dismisses and test-posts alerts.
 */
package com.cyrizo.app.core.watchdog

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.TrafficStats
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cyrizo.app.MainActivity
import com.cyrizo.app.R
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.max.engine.MaxEngineBootReceiver
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.widget.CyriZoStatusWidget

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The counter and timestamp fields below are read and written only from evaluateAlerts, which is
 * called only from the monitor coroutine, and startMonitoringLoop lets one loop run at a time.
 */
class CyriZoWatchdogService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher suits
     * ticks that block on shell commands and database writes.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so a repeated onStartCommand can cancel and join the previous loop, and so onDestroy
     * can stop it.
     */
    private var monitorJob: Job? = null

    /**
     * Latches true on the first tick that sees the user unlocked and never goes back to false, so
     * unlockedAtElapsedMs marks only the first unlock seen by this instance.
     */
    private var wasUnlocked = false
    /**
     * elapsedRealtime of that first unlock; 0 means no unlock seen yet, and evaluateAlerts checks
     * for 0 before using it.
     */
    private var unlockedAtElapsedMs = 0L

    // Anti-nagging counters & timestamps
    private var urgentHeatTicks = 0
    /**
     * Wall-clock time of the last heat notification; a new heat alert fires once more than 15
     * minutes have passed, or on the first hot tick.
     */
    private var lastHeatAlertMs = 0L
    private var lastLowBatteryAlertMs = 0L
    private var lastChargeLimitAlertMs = 0L
    private var lastDrainAlertMs = 0L
    /**
     * Starts at 0, so the first tick always runs a crash-loop scan; after that a scan runs at most
     * every 30 minutes.
     */
    private var lastCrashLoopScanMs = 0L
    private var lastCrashLoopAlertMs = 0L
    private var lastSpikeAlertMs = 0L
    /**
     * Counts back-to-back screen-off drain ticks; any tick without high drain, or inside the
     * boot/unlock window, resets it to 0.
     */
    private var consecutiveDrainTicks = 0
    /**
     * Wall-clock start of the current warm stretch; 0 means the device is not in one.
     */
    private var warmHoldStartMs = 0L
    private var lastWarmReminderMs = 0L
    /**
     * Previous total of received plus sent bytes; -1 means no baseline yet, so the first valid
     * reading gives a delta of 0.
     */
    private var lastTotalTrafficBytes = -1L
    /**
     * True while Power Saving Mode is on because the low-battery rule turned it on, so only that
     * rule turns it off again on recharge.
     */
    private var lowBatterySaverOn = false

    /**
     * Binding is not supported; clients only start or stop the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channels are created before any startForeground or notify call, so the ongoing
        // notification always has its channel.
        ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Settings are reread on every start command, so a disabled watchdog stops even when the
        // system recreates the service.
        val settings = WatchdogConfig.load(this)

        // START_NOT_STICKY keeps the system from recreating a service that has just stopped
        // itself.
        if (!settings.enabled) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Read initial vitals and build ongoing notification
        val initialVitals = DeviceVitalsReader.readSnapshot(this)
        // The first sample feeds the foreground notification only; the loop takes its own sample
        // right after.
        val notification = buildOngoingNotification(initialVitals, settings)

        // On Android 14 and above, startForeground takes a foreground service type, here the
        // special-use type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                ONGOING_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(ONGOING_NOTIFICATION_ID, notification)
        }

        AppLogger.i(AppLogger.Category.VITALS, "24/7 Watchdog service started")

        // Register WiFi auto-wake receiver
        if (MaxEngineManager.isAutoStartEnabled(applicationContext)) {
            MaxEngineBootReceiver.registerWifiAutoWake(applicationContext)
        }

        startMonitoringLoop()
        // START_STICKY lets the system recreate the service after a kill, and this method does not
        // read the intent, so a null restart intent works the same way.
        return START_STICKY
    }

    private fun startMonitoringLoop() {
        // onStartCommand can run many times for one instance. Cancelling first keeps a single loop
        // updating the shared counters; the new loop waits for a tick still blocked in a shell or
        // database call to end.
        val previousJob = monitorJob?.apply { cancel() }
        // The loop looks up the database and PowerManager once, then keeps them for every tick.
        monitorJob = serviceScope.launch {
            // Waits until the cancelled loop has actually finished, so two loops never update the
            // shared fields at once.
            previousJob?.join()
            val db = VitalsTimelineDb.get(this@CyriZoWatchdogService)
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

            while (isActive) {
                try {
                    // Settings are reloaded on every tick, so thresholds and toggles take effect
                    // on the next cycle without a restart.
                    val settings = WatchdogConfig.load(this@CyriZoWatchdogService)
                    if (!settings.enabled) {
                        // stopSelf only asks the service to stop; break ends this loop right away
                        // instead of waiting for onDestroy to cancel it.
                        stopSelf()
                        break
                    }

                    // The alert evaluation, the database sample and the notification all use this
                    // one snapshot.
                    val vitals = DeviceVitalsReader.readSnapshot(this@CyriZoWatchdogService)

                    // Run intelligent evaluation rules
                    val alertNote = evaluateAlerts(vitals, settings, pm.isInteractive)

                    // Record sample to local timeline DB
                    db.recordSample(vitals, alertNote, pm.isInteractive)

                    // Refresh ongoing notification text
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Reposting the same ONGOING_NOTIFICATION_ID replaces the foreground
                    // notification in place.
                    nm.notify(ONGOING_NOTIFICATION_ID, buildOngoingNotification(vitals, settings))

                    // Update Home Screen Widget
                    CyriZoStatusWidget.refreshAll(this@CyriZoWatchdogService)

                    // Run active silent wake-on-WiFi check every cycle
                    if (MaxEngineManager.isAutoStartEnabled(applicationContext)) {
                        // WiFi is checked on every tick, so silent auto-wake is tried again each
                        // cycle while connected.
                        val isWifiConnected = MaxEngineManager.isWifiConnected(applicationContext)
                        if (isWifiConnected) {
                            MaxEngineManager.trySilentAutoWake(applicationContext)
                        }
                    }
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so that cancelling the job ends the loop; without
                    // it, the catch below would log the cancellation and the loop would go on.
                    throw ce
                } catch (t: Throwable) {
                    // Any other failure in a tick is logged, and the loop still reaches the delay
                    // and tries again next cycle.
                    AppLogger.w(AppLogger.Category.VITALS, "Watchdog loop tick error: ${t.message}")
                }

                // Sample every 60 seconds when screen is ON, every 5 minutes when screen is OFF
                val isScreenOn = pm.isInteractive
                // The screen state is read again after the tick. For example, screen on gives
                // 60,000 ms, or 1 minute; screen off gives 300,000 ms, or 5 minutes. delay
                // suspends and ends early on cancellation.
                val intervalMs = if (isScreenOn) 60_000L else 5 * 60_000L
                delay(intervalMs)
            }
        }
    }

    /**
     * Runs one batch top snapshot through the shell, keeps the first 15 lines and returns the
     * first app process, in output order, that passes every filter. Returns null when the shell
     * fails or nothing matches.
     */
    private fun detectTopCpuCulprit(minCpuPercent: Float, monitorOwnApps: Boolean): Pair<String, Float>? {
        // Packages on the user's allowed list are never returned as culprits.
        val allowed = WatchdogConfig.getAllowedCulprits(this)
        // Run shell top command to check package CPU usage
        val cmd = "top -b -n 1 -o USER,%CPU,ARGS -s 2 | head -n 15"
        val res = MaxEngineManager.runShellSync(cmd)
        if (!res.success) return null

        val lines = res.stdout.lines()
        for (line in lines) {
            val cleanLine = line.trim()
            // limit = 3 keeps the whole argument column as one part. For example, "u0_a88  52.0
            // com.example.app:sync --x" splits into "u0_a88", "52.0" and "com.example.app:sync
            // --x".
            val parts = cleanLine.split(Regex("\\s+"), limit = 3)
            if (parts.size == 3) {
                val user = parts[0]
                // Only rows whose user column starts with u0_a are checked; the header row and
                // other users' rows are skipped.
                if (user.startsWith("u0_a")) {
                    val cpuStr = parts[1]
                    val cpuValue = cpuStr.toFloatOrNull()
                    // The row is kept when its CPU value is not below the threshold, so a value
                    // equal to minCpuPercent still counts.
                    if (cpuValue != null && !(cpuValue < minCpuPercent)) {
                        val command = parts[2]
                        // Keeps the first word of the command, up to any colon, so
                        // "com.example.app:sync --x" gives "com.example.app".
                        val packageName = command.substringBefore(" ").substringBefore(":")
                        // Names without a dot are skipped, as are names containing the literal in
                        // this check; the next line also skips the listed prefix unless
                        // monitorOwnApps is true.
                        if (packageName.contains(".") && !packageName.contains("cyrizo")) {
                            if (monitorOwnApps || !packageName.startsWith("com.honufon.")) {
                                if (!allowed.contains(packageName)) {
                                    return Pair(packageName, cpuValue)
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Runs the rules in a fixed order and updates the instance counters as it goes. It returns the
     * note of the last rule that set triggeredNote, which can be heat or warmth, then boot spike,
     * drain or data dump, then crash loop. The low-battery and charge-limit rules post reminders
     * but leave the note unchanged.
     */
    private fun evaluateAlerts(vitals: DeviceVitalsSnapshot, settings: WatchdogSettings, isScreenOn: Boolean): String? {
        // now, which is wall-clock time, times the alert cooldowns; elapsed, which counts from
        // boot, drives the boot and unlock windows.
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val cooldownMs = 15 * 60 * 1000L // 15-minute standard alert cooldown
        var triggeredNote: String? = null

        // Unlock & Boot Logic
        val um = getSystemService(Context.USER_SERVICE) as? UserManager
        // A missing UserManager is treated as unlocked, so the unlock latch still sets.
        val isUnlocked = um == null || um.isUserUnlocked
        if (isUnlocked && !wasUnlocked) {
            wasUnlocked = true
            unlockedAtElapsedMs = elapsed
        }
        // True during the first 3 minutes, or 180,000 ms, after boot.
        val isBooting = elapsed < 3 * 60 * 1000L
        // For example, an unlock at 100,000 ms checked at 250,000 ms is 150,000 ms ago, which is
        // under 180,000, so the unlock is still fresh.
        val freshlyUnlocked = unlockedAtElapsedMs > 0L && (elapsed - unlockedAtElapsedMs) < 3 * 60 * 1000L
        val inBootOrUnlockWindow = isBooting || freshlyUnlocked

        // Poll screen-off network traffic deltas
        var totalTraffic = -1L
        // TrafficStats returns -1 when the counts are unsupported, so totalTraffic stays -1 unless
        // both counts are valid.
        try {
            val rx = TrafficStats.getTotalRxBytes()
            val tx = TrafficStats.getTotalTxBytes()
            if (rx >= 0 && tx >= 0) {
                totalTraffic = rx + tx
            }
        } catch (_: Throwable) {}

        // The delta is computed only when both readings are valid and the total did not drop;
        // after a counter reset the delta is 0 for that tick.
        var deltaTrafficBytes = 0L
        if (totalTraffic >= 0 && lastTotalTrafficBytes >= 0) {
            if (totalTraffic >= lastTotalTrafficBytes) {
                deltaTrafficBytes = totalTraffic - lastTotalTrafficBytes
            }
        }
        // A valid reading always becomes the new baseline, even when this tick's delta was set to
        // 0.
        if (totalTraffic >= 0) {
            lastTotalTrafficBytes = totalTraffic
        }
        // For example, 36,700,160 bytes divided by 1,048,576 gives 35.0 MB, which meets the 35 MB
        // idle-dump threshold. The delta covers the time since the last tick, which is 1 or 5
        // minutes.
        val deltaTrafficMb = deltaTrafficBytes / (1024f * 1024f)

        // ----- RULE 0 & 1: Heat Thresholds & Throttling -----
        val isCriticalTemp = vitals.batteryTempC >= settings.tempAlertC
        // Severe or any higher thermal status counts as throttling, whatever the battery
        // temperature.
        val isThrottling = vitals.thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
        val isHot = isCriticalTemp || isThrottling

        // Warm means 42 °C or more without being hot; the warm timer below only runs in this band.
        val isWarm = !isHot && vitals.batteryTempC >= 42.0f
        // Between 40 °C and 42 °C the device is neither warm nor cool, so the warm timer resets
        // but paused networks stay paused. Every cool tick asks StopRulesEngine to restore them.
        val isCool = vitals.batteryTempC < 40.0f && vitals.thermalStatus < PowerManager.THERMAL_STATUS_MODERATE

        if (isCool) {
            StopRulesEngine.restoreAllTemporarilyPausedNetworks(this)
        }

        if (isHot) {
            // Counts back-to-back hot ticks; any tick that is not hot resets it to 0.
            urgentHeatTicks++
            val tempStr = WatchdogConfig.formatTemp(vitals.batteryTempC, settings.useFahrenheit)
            val statusStr = if (vitals.isCharging) "while charging" else "on battery"
            val culprit = detectTopCpuCulprit(minCpuPercent = settings.cpuThreshold, monitorOwnApps = settings.monitorOwnApps)
            val culpritStr = if (culprit != null) " • Top app: ${culprit.first} (${culprit.second.toInt()}% CPU)" else ""
            triggeredNote = "Urgent heat: $tempStr (${vitals.thermalLabel}, $statusStr)$culpritStr"

            // The first hot tick always notifies. Later hot ticks notify again only after 15
            // minutes; until then they take the auto-protect branch. For example, if there is an
            // alert at t0, the tick at t0+60 s auto-protects, and the first hot tick after t0+15
            // min alerts again. The else branch always has urgentHeatTicks of 2 or more.
            if (urgentHeatTicks == 1 || (now - lastHeatAlertMs) > cooldownMs) {
                lastHeatAlertMs = now
                postUrgentAlert(
                    id = ALERT_HEAT_ID,
                    title = "Phone Overheating ($tempStr)",
                    body = "${vitals.thermalLabel} ($statusStr)$culpritStr. Unplug or close heavy apps — Max will auto-protect if it stays hot.",
                    settings = settings,
                    packageName = culprit?.first
                )
            } else if (urgentHeatTicks >= 2) {
                // Auto-protect actions on sustained high temp
                val actionsTaken = mutableListOf<String>()
                // Set to the runaway package whenever one is found, even if no pause or freeze
                // succeeds on it.
                var pkgTouched: String? = null

                // 1. Pause Fast Charging
                if (settings.autoPauseFastChargeOnHeat && vitals.isCharging) {
                    // An entry is added only when the shell command reports success.
                    val res = MaxEngineManager.runShellSync("settings put system adaptive_fast_charging 0")
                    if (res.success) actionsTaken.add("paused fast charging")
                }

                // One setting controls both Low Power Mode and stopping apps; fast-charge pausing
                // has its own setting.
                if (settings.autoKillRunawayEnabled) {
                    // 2. Enable Low Power Mode
                    // Like the fast-charge step, the entry is added only when the shell succeeds.
                    if (MaxEngineManager.runShellSync("settings put global low_power 1").success) {
                        // Heat protection now holds the saver, so a recharge doesn't turn it off.
                        lowBatterySaverOn = false
                        actionsTaken.add("enabled Low Power Mode")
                    }

                    // 3. Pause top-most CPU-hogging app device-wide
                    val runaway = detectTopCpuCulprit(minCpuPercent = 45f, monitorOwnApps = settings.monitorOwnApps)
                    if (runaway != null) {
                        pkgTouched = runaway.first
                        // Known backup apps only lose network access until the next cool tick;
                        // other apps are frozen unless StopRulesEngine reports them as
                        // stock-protected, in which case nothing is done.
                        val isBackup = StopRulesEngine.isKnownBackupApp(runaway.first)
                        if (isBackup) {
                            val paused = StopRulesEngine.pauseAppNetworkTemporarily(this@CyriZoWatchdogService, runaway.first)
                            if (paused) {
                                actionsTaken.add("paused network for ${runaway.first} until cool")
                            }
                        } else {
                            val isProtected = StopRulesEngine.isStockProtectedApp(this@CyriZoWatchdogService, runaway.first)
                            if (!isProtected) {
                                val frozen = StopRulesEngine.freezeApp(runaway.first)
                                if (frozen) {
                                    actionsTaken.add("stopped & paused ${runaway.first} (${runaway.second.toInt()}% CPU)")
                                }
                            }
                        }
                    }
                }

                // Only successful actions post this notice. Because the branch runs on every hot
                // tick inside the cooldown, the notice can repeat each tick, each time replacing
                // the alert with the same ALERT_HEAT_ID.
                if (actionsTaken.isNotEmpty()) {
                    val protectNote = actionsTaken.joinToString(" & ")
                    triggeredNote = "Max auto-protected at $tempStr: $protectNote"

                    postUrgentAlert(
                        id = ALERT_HEAT_ID,
                        title = "CyriZo Protected Your Phone ($tempStr)",
                        body = "Heat stayed high, so CyriZo automatically $protectNote.",
                        settings = settings,
                        packageName = pkgTouched
                    )
                }
            }
        } else {
            // Leaving the hot state resets the tick count, so the next hot stretch starts with a
            // fresh alert.
            urgentHeatTicks = 0
            if (isWarm) {
                // The warm stretch starts on the first warm tick and is kept until a tick is not
                // warm.
                if (warmHoldStartMs == 0L) {
                    warmHoldStartMs = now
                }
                // The division rounds minutes down. For example, a stretch that started at 10:00
                // and is checked at 10:16 gives 16, which meets the 15-minute rule; the reminder
                // then repeats at most every 30 minutes while warm.
                val warmDurationMin = (now - warmHoldStartMs) / (60 * 1000L)
                if (warmDurationMin >= 15L && (now - lastWarmReminderMs) > (30 * 60 * 1000L)) {
                    lastWarmReminderMs = now
                    val tempStr = WatchdogConfig.formatTemp(vitals.batteryTempC, settings.useFahrenheit)
                    val statusStr = if (vitals.isCharging) "while charging" else "on battery"
                    val culprit = detectTopCpuCulprit(minCpuPercent = settings.cpuThreshold, monitorOwnApps = settings.monitorOwnApps)
                    val culpritStr = if (culprit != null) " • Active app: ${culprit.first}" else ""
                    triggeredNote = "Sustained warmth (${warmDurationMin}m): $tempStr ($statusStr)$culpritStr"
                    postSoftReminder(
                        id = ALERT_WARM_ID,
                        title = "Phone Warm for ${warmDurationMin}m ($tempStr)",
                        body = "Sustained warmth $statusStr$culpritStr. Tap to inspect Timeline."
                    )
                }
            } else {
                // Any tick that is neither hot nor warm ends the warm stretch.
                warmHoldStartMs = 0L
            }
        }

        // ----- RULE 2: High Drain thresholds (with smart Anti-Nag behaviors) -----
        val highDrainScreenOff = !isScreenOn && !vitals.isCharging && abs(vitals.currentMa) >= settings.drainAlertMa
        val highIdleDataDump = !isScreenOn && deltaTrafficMb >= 35f

        // During the first 3 minutes after boot or unlock, high drain or a data dump is reported
        // as a startup spike, not counted toward sustained drain. That is why this branch resets
        // consecutiveDrainTicks.
        if (inBootOrUnlockWindow && (highDrainScreenOff || highIdleDataDump)) {
            // Check for startup culprit (CPU load >= 25%)
            val culprit = detectTopCpuCulprit(minCpuPercent = settings.cpuThreshold, monitorOwnApps = settings.monitorOwnApps)
            if (culprit != null) {
                // When both conditions hold, the text shows the data amount instead of the
                // current.
                val triggerNote = if (highIdleDataDump) {
                    "${String.format("%.0f", deltaTrafficMb)} MB data + ${culprit.second.toInt()}% CPU"
                } else {
                    "${abs(vitals.currentMa)} mA draw + ${culprit.second.toInt()}% CPU"
                }
                triggeredNote = "Boot/unlock app spike: ${culprit.first} ($triggerNote)"

                // The spike note is recorded on every such tick, but the reminder is limited to
                // one per 15-minute cooldown.
                if ((now - lastSpikeAlertMs) > cooldownMs) {
                    lastSpikeAlertMs = now
                    postSoftReminder(
                        id = ALERT_SPIKE_ID,
                        title = "Startup Spike: ${culprit.first}",
                        body = "Spiked right after boot/unlock ($triggerNote). Tap to inspect Timeline."
                    )
                }
            } else {
                // No app passed the CPU filter, so the activity is put down to the system; there
                // is no notification, only the note.
                triggeredNote = "OS boot/unlock activity (${abs(vitals.currentMa)} mA)"
            }
            consecutiveDrainTicks = 0
        } else if (!inBootOrUnlockWindow && highDrainScreenOff) {
            // Sustained evaluation (require 2 consecutive 5-minute checks)
            consecutiveDrainTicks++
            if (consecutiveDrainTicks >= 2) {
                // Reached on the second back-to-back high-drain tick. With the screen off, ticks
                // are about 5 minutes apart, so that is about 10 minutes. The count keeps growing
                // while drain lasts, so the alert repeats once per cooldown.
                val currentStr = "${abs(vitals.currentMa)} mA"
                // Sustained drain uses a fixed 20% CPU threshold for its culprit.
                val culprit = detectTopCpuCulprit(minCpuPercent = 20f, monitorOwnApps = settings.monitorOwnApps)
                val culpritStr = if (culprit != null) " • Culprit: ${culprit.first} (${culprit.second.toInt()}% CPU)" else ""
                triggeredNote = "Sustained screen-off drain: $currentStr$culpritStr"

                if ((now - lastDrainAlertMs) > cooldownMs) {
                    lastDrainAlertMs = now
                    postUrgentAlert(
                        id = ALERT_DRAIN_ID,
                        title = "Sustained Idle Drain ($currentStr)",
                        body = "Draining heavily while screen-off (${String.format("%.1f", vitals.powerWatts)} W across multiple checks)$culpritStr. Tap to inspect.",
                        settings = settings
                    )
                }
            }
        } else {
            // A data dump outside the boot/unlock window only sets the note, with no notification,
            // and uses a fixed 15% CPU threshold.
            consecutiveDrainTicks = 0
            if (highIdleDataDump) {
                val culprit = detectTopCpuCulprit(minCpuPercent = 15f, monitorOwnApps = settings.monitorOwnApps)
                val culpritStr = culprit?.first ?: "Background transfer"
                triggeredNote = "Heavy idle data dump: ${String.format("%.0f", deltaTrafficMb)} MB ($culpritStr)"
            }
        }

        // ----- RULE 4: Low Battery Soft Max-Saver Hook -----
        if (!vitals.isCharging && vitals.batteryPercent in 1..settings.lowBatteryPercent) {
            // Silently auto-enable Battery Saver settings
            if (settings.autoBatterySaverEnabled &&
                MaxEngineManager.runShellSync("settings put global low_power 1").success) {
                // The range 1..lowBatteryPercent leaves out 0%. The saver command runs again on
                // every low tick, and the flag is set only when the shell reports success.
                lowBatterySaverOn = true
            }

            // Reminders are spaced at least 30 minutes apart while the battery stays low and
            // discharging.
            if (settings.lowBatteryReminderEnabled && (now - lastLowBatteryAlertMs) > (30 * 60 * 1000L)) {
                lastLowBatteryAlertMs = now
                // The wording follows the flag, which may have been set on an earlier tick.
                val actionNote = if (lowBatterySaverOn) {
                    "Power Saving Mode was enabled automatically to protect your battery."
                } else {
                    "Deeply draining to 0% wears out battery cells — consider turning on Power Saving Mode."
                }
                postSoftReminder(
                    id = ALERT_LOW_BAT_ID,
                    title = "Low Battery Guardrail (${vitals.batteryPercent}%)",
                    body = actionNote
                )
            }
        } else if (lowBatterySaverOn && settings.autoBatterySaverEnabled && (vitals.isCharging || vitals.batteryPercent >= (settings.lowBatteryPercent + 10).coerceAtMost(35))) {
            // Safely disable saver mode upon recharge, once, and only when this rule enabled it
            MaxEngineManager.runShellSync("settings put global low_power 0")
            // Turns off when charging, or when the battery is at least lowBatteryPercent + 10,
            // capped at 35. For example, 15 gives 25 and 30 gives 35. The flag is cleared even if
            // the shell command fails, so the command is sent once.
            lowBatterySaverOn = false
        }

        // ----- RULE 5: Smart Charge Limit Reminder -----
        if (settings.chargeLimitAlarmEnabled && vitals.isCharging && vitals.batteryPercent >= settings.chargeLimitPercent) {
            // At most one reminder every 30 minutes while charging at or above the limit.
            if ((now - lastChargeLimitAlertMs) > (30 * 60 * 1000L)) {
                lastChargeLimitAlertMs = now
                // The detail text is built from the recent charge sessions stored in the timeline
                // database.
                val sessionDetail = VitalsTimelineDb.get(this@CyriZoWatchdogService).buildRecentChargeSessionDetail(settings.useFahrenheit)
                postSoftReminder(
                    id = ALERT_CHARGE_ID,
                    title = "Charge Guardrail Reached (${vitals.batteryPercent}%)",
                    body = "Reached your ${settings.chargeLimitPercent}% target. Unplugging here helps preserve long-term battery life.",
                    detail = sessionDetail
                )
            }
        }

        // ----- RULE 6: Proactive Crash-Loop Detector -----
        if ((now - lastCrashLoopScanMs) >= 30 * 60 * 1000L) {
            // The timestamp moves before scanning, so a scan that throws also waits 30 minutes
            // before trying again.
            lastCrashLoopScanMs = now
            try {
                val apps = CrashLoopDetector.scan(this@CyriZoWatchdogService, settings.monitorOwnApps)
                // Takes the first app in scan order with 3 or more crashes in the last 2 hours.
                val loopingApp = apps.firstOrNull { it.recent2hCrashes >= 3 }
                if (loopingApp != null) {
                    // The strike is recorded only when this hourly alert fires, so an app that
                    // keeps looping gets at most one strike per hour.
                    if ((now - lastCrashLoopAlertMs) >= (60 * 60 * 1000L)) {
                        lastCrashLoopAlertMs = now
                        val strikeOutcome = StopRulesEngine.recordStrike(this@CyriZoWatchdogService, loopingApp.packageName, "Crash loop (${loopingApp.recent2hCrashes}x/2h)")
                        var frozen = false
                        // Freezing needs the auto-kill setting and a strike outcome that calls for
                        // a freeze; the alert text below reflects whether freezeApp succeeded.
                        if (settings.autoKillRunawayEnabled && strikeOutcome.shouldFreezeNow) {
                            frozen = StopRulesEngine.freezeApp(loopingApp.packageName)
                        }

                        val intervalStr = loopingApp.avgIntervalMinutes?.let { " (~every ${it}m)" } ?: ""
                        val reasonStr = loopingApp.lastReason?.let { " • Cause: $it" } ?: ""
                        val strikeStr = if (frozen) "Strike ${strikeOutcome.strikeCount7d}/3 — Paused app. " else "Strike ${strikeOutcome.strikeCount7d}/3: "
                        val alertBody = "$strikeStr${loopingApp.appLabel} crashed ${loopingApp.recent2hCrashes}x in 2h$intervalStr (${loopingApp.totalCrashes} total)."
                        // The stored detail adds the last crash reason to the body, while the
                        // notification shows only the body.
                        val alertDetail = alertBody + reasonStr

                        triggeredNote = "Crash loop: ${loopingApp.appLabel} (${loopingApp.recent2hCrashes}x/2h, strike ${strikeOutcome.strikeCount7d})"
                        postSoftReminder(
                            id = ALERT_CRASH_LOOP_ID,
                            title = if (frozen) "Paused Crash-Looping App: ${loopingApp.appLabel}" else "Crash Loop: ${loopingApp.appLabel}",
                            body = alertBody,
                            detail = alertDetail,
                            packageName = loopingApp.packageName
                        )
                    }
                }
            } catch (_: Throwable) {}
        }

        // Null means no note-setting rule fired on this tick.
        return triggeredNote
    }

    /**
     * Stores the alert in the timeline database before showing it. The alert ID serves both as the
     * notification ID and as the PendingIntent request code, so a new reminder with the same ID
     * replaces the old one and gets its own tap intent. detail defaults to body.
     */
    private fun postSoftReminder(id: Int, title: String, body: String, detail: String = body, packageName: String? = null) {
        VitalsTimelineDb.get(this).recordAlert(id, title, body, detail, isUrgent = false, packageName = packageName)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(this, id, intent, flags)

        val notif = NotificationCompat.Builder(this, CHANNEL_REMINDER_SOFT)
            .setSmallIcon(R.drawable.ic_stat_cyrizo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        nm.notify(id, notif)
        AppLogger.i(AppLogger.Category.VITALS, "Watchdog soft reminder: $title")
    }

    /**
     * Stores the alert like postSoftReminder, then picks a channel. For example, with
     * respectDndSilentVisual on and either Do Not Disturb active or quiet hours from
     * WatchdogConfig, it uses the silent visual channel; otherwise it uses the urgent channel with
     * sound and vibration.
     */
    private fun postUrgentAlert(id: Int, title: String, body: String, settings: WatchdogSettings, detail: String = body, packageName: String? = null) {
        VitalsTimelineDb.get(this).recordAlert(id, title, body, detail, isUrgent = true, packageName = packageName)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Determine Do Not Disturb status
        val isDndActive = nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        val isQuietTime = WatchdogConfig.isInQuietHours(settings)

        val channelId = if (settings.respectDndSilentVisual && (isDndActive || isQuietTime)) {
            CHANNEL_ALERT_SILENT_VISUAL
        } else {
            CHANNEL_ALERT_URGENT
        }

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(this, id, intent, flags)

        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_cyrizo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        nm.notify(id, notif)
        AppLogger.w(AppLogger.Category.VITALS, "Watchdog alert fired (DND=$isDndActive): $title")
    }

    /**
     * The title word follows the snapshot's verdict severity, and the text shows temperature,
     * battery percent and absolute current. Used both for startForeground and for the refresh on
     * each tick.
     */
    private fun buildOngoingNotification(vitals: DeviceVitalsSnapshot, settings: WatchdogSettings): Notification {
        val tempStr = WatchdogConfig.formatTemp(vitals.batteryTempC, settings.useFahrenheit)
        // Used as an expression, this when must cover every HealthSeverity value to compile.
        val statusTitle = when (vitals.verdict.severity) {
            HealthSeverity.CRITICAL -> "ALERT"
            HealthSeverity.ATTENTION -> "Check"
            HealthSeverity.NOMINAL -> "Active"
        }

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 differs from every alert ID, so tapping the status does not reuse an
        // alert's PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)

        return NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_cyrizo)
            .setContentTitle("CyriZo Watchdog $statusTitle")
            .setContentText("$tempStr • ${vitals.batteryPercent}% • ${abs(vitals.currentMa)} mA")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * When the app's task is swiped away while the watchdog is enabled, this asks for a broadcast
     * to WatchdogBootReceiver 30 seconds later.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val settings = WatchdogConfig.load(this)
        if (settings.enabled) {
            AppLogger.i(AppLogger.Category.VITALS, "Task removed — scheduling 30s Watchdog self-restart")
            val restartIntent = Intent(applicationContext, WatchdogBootReceiver::class.java).apply {
                action = WatchdogBootReceiver.ACTION_RESTART_WATCHDOG
            }
            // The fixed request code 901 with FLAG_UPDATE_CURRENT means repeated task removals
            // reuse one PendingIntent, and setting the alarm again replaces the earlier one.
            val pi = PendingIntent.getBroadcast(
                applicationContext,
                901,
                restartIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // ELAPSED_REALTIME_WAKEUP counts from boot and can wake the device; set() is inexact,
            // so the restart may come later than 30 seconds.
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30_000L,
                pi
            )
        }
    }

    override fun onDestroy() {
        // Cancels the loop first, then the whole scope, so no tick keeps running after the service
        // is gone.
        monitorJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        // Channels
        const val CHANNEL_ONGOING = "cyrizo_watchdog_ongoing"
        const val CHANNEL_ALERT_URGENT = "cyrizo_watchdog_urgent"
        const val CHANNEL_ALERT_SILENT_VISUAL = "cyrizo_watchdog_dnd_visual"
        const val CHANNEL_REMINDER_SOFT = "cyrizo_watchdog_soft_reminders"

        // Notifications
        const val ONGOING_NOTIFICATION_ID = 4100
        const val ALERT_HEAT_ID = 4101
        const val ALERT_DRAIN_ID = 4102
        const val ALERT_CHARGE_ID = 4103
        const val ALERT_WARM_ID = 4104
        const val ALERT_SPIKE_ID = 4105
        const val ALERT_LOW_BAT_ID = 4106
        const val ALERT_CRASH_LOOP_ID = 4107

        /**
         * Safe to call many times: creating a channel with an existing ID only updates its name
         * and description, and the system keeps the importance and sound it first set.
         */
        fun ensureChannels(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 1. Ongoing / persistent — LOW importance, silent
            val ongoingChannel = NotificationChannel(
                CHANNEL_ONGOING,
                "CyriZo Watchdog Status",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Quiet persistent status notification keeping the 24/7 Watchdog alive."
                setShowBadge(false)
            }

            // 2. Urgent Alerts — HIGH importance, loud, with lockscreen visibility
            val urgentChannel = NotificationChannel(
                CHANNEL_ALERT_URGENT,
                "Overheat & Drain Alerts (Daytime)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "High-priority sound & vibration alerts for overheating, throttling, or heavy battery drain."
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // 3. Silent visual alerts for DND / Quiet Hours
            val dndVisualChannel = NotificationChannel(
                CHANNEL_ALERT_SILENT_VISUAL,
                "Overheat Alerts (Do Not Disturb — Visual Only)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Silent visual-only alerts during Do Not Disturb so no alarm blasts at night."
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // 4. Soft reminders — LOW importance, silent, no badge
            val softReminderChannel = NotificationChannel(
                CHANNEL_REMINDER_SOFT,
                "Battery & Warmth Soft Reminders",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Gentle non-intrusive reminders for low/high battery guardrails, sustained warmth, and startup app spikes (no red icon badge)."
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }

            nm.createNotificationChannel(ongoingChannel)
            nm.createNotificationChannel(urgentChannel)
            nm.createNotificationChannel(dndVisualChannel)
            nm.createNotificationChannel(softReminderChannel)
        }

        /**
         * Each step swallows its own failure, so a blocked foreground start still leaves the
         * heartbeat worker scheduled.
         */
        fun start(context: Context) {
            try {
                ensureChannels(context)
            } catch (_: Throwable) {
                // Channels may not be ready yet — will be created in onCreate
            }

            val intent = Intent(context, CyriZoWatchdogService::class.java)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (t: Throwable) {
                // The OS may forbid an immediate FGS start from the background
                AppLogger.w(AppLogger.Category.VITALS, "Could not start Watchdog FGS directly: ${t.message}")
            }

            // Schedule periodic heartbeat worker as a fallback
            try {
                WatchdogHeartbeatWorker.schedule(context)
            } catch (_: Throwable) {}
        }

        fun stop(context: Context) {
            val intent = Intent(context, CyriZoWatchdogService::class.java)
            // onDestroy then cancels the loop; the stored settings are left unchanged.
            context.stopService(intent)
        }

        /**
         * Merges stored, undismissed alerts with this app's visible notifications, keyed by
         * notification ID, and returns them newest first; any failure gives an empty list.
         */
        fun getActiveAlerts(context: Context): List<ActiveWatchdogAlert> {
            return try {
                val map = mutableMapOf<Int, ActiveWatchdogAlert>()

                // 1. Load from active database records
                val db = VitalsTimelineDb.get(context)
                // Database records go in first, so a stored alert wins over a live notification
                // with the same ID.
                db.getUndismissedAlerts().forEach { rec ->
                    map[rec.notifId] = ActiveWatchdogAlert(
                        id = rec.notifId,
                        title = rec.title,
                        body = rec.body,
                        detail = rec.detail,
                        postedAtMs = rec.timestampMs,
                        isUrgent = rec.isUrgent,
                        packageName = rec.packageName
                    )
                }

                // 2. Load active system notifications, skipping the ongoing status, ongoing events and group summaries
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val sbns = nm.activeNotifications
                for (sbn in sbns) {
                    val isOngoing = (sbn.notification.flags and Notification.FLAG_ONGOING_EVENT) != 0
                    val isGroupSummary = (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
                    // Skips the status notification, any ongoing notification and group summaries.
                    if (sbn.id != ONGOING_NOTIFICATION_ID && !isOngoing && !isGroupSummary) {
                        if (!map.containsKey(sbn.id)) {
                            val extras = sbn.notification.extras
                            // An alert found only in the system tray gets fallback text where
                            // needed and is always marked urgent, without a package name.
                            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.takeIf { it.isNotBlank() } ?: "CyriZo Alert"
                            val body = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
                                ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
                                ?: "Tap to inspect recent device activity."
                            map[sbn.id] = ActiveWatchdogAlert(
                                id = sbn.id,
                                title = title,
                                body = body,
                                detail = body,
                                postedAtMs = sbn.postTime,
                                isUrgent = true
                            )
                        }
                    }
                }

                map.values.sortedByDescending { it.postedAtMs }
            } catch (e: Throwable) {
                emptyList()
            }
        }

        fun dismissAlert(context: Context, id: Int) {
            try {
                val db = VitalsTimelineDb.get(context)
                // The stored record is dismissed before the notification is cancelled; if either
                // step throws, the error is swallowed.
                db.dismissStoredAlert(id)
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(id) // Cancel system notification if active
            } catch (_: Throwable) {}
        }

        fun dismissAllAlerts(context: Context) {
            try {
                val db = VitalsTimelineDb.get(context)
                db.dismissAllStoredAlerts()
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancel all active non-ongoing watchdog system notifications
                val sbns = nm.activeNotifications
                for (sbn in sbns) {
                    if (sbn.id != ONGOING_NOTIFICATION_ID && (sbn.notification.flags and Notification.FLAG_ONGOING_EVENT) == 0) {
                        nm.cancel(sbn.id)
                    }
                }
            } catch (_: Throwable) {}
        }

        // --- Test injectors --- //
        fun injectTestOverheat(context: Context) {
            // Stores and posts a made-up heat alert directly on the urgent channel, skipping the
            // Do Not Disturb channel choice in postUrgentAlert.
            ensureChannels(context)
            val heatTitle = "[TEST] Phone Overheating (114.1°F)"
            val heatBody = "Severe Throttling (level 4, while charging) • Top app: com.example.testburn (62% CPU)."
            val heatDetail = "$heatBody • Simulated overheat test — verify Active Alerts card & 5 user actions."
            val db = VitalsTimelineDb.get(context)
            db.recordAlert(ALERT_HEAT_ID, heatTitle, heatBody, heatDetail, isUrgent = true, packageName = "com.example.testburn")
            postTestNotif(context, ALERT_HEAT_ID, CHANNEL_ALERT_URGENT, heatTitle, heatBody)
        }

        fun injectTestSustainedDrain(context: Context) {
            // Same pattern as the overheat test, using the drain alert ID so it replaces any real
            // drain alert.
            ensureChannels(context)
            val drainTitle = "[TEST] Sustained Idle Drain (1850 mA)"
            val drainBody = "Draining heavily while screen-off (7.1 W across 2+ checks) • Culprit: com.example.testdrain (34% CPU)."
            val drainDetail = "$drainBody • Simulated sustained screen-off drain test."
            val db = VitalsTimelineDb.get(context)
            db.recordAlert(ALERT_DRAIN_ID, drainTitle, drainBody, drainDetail, isUrgent = true, packageName = "com.example.testdrain")
            postTestNotif(context, ALERT_DRAIN_ID, CHANNEL_ALERT_URGENT, drainTitle, drainBody)
        }

        fun injectTestThreeStrikeLoop(context: Context): Int {
            // Records a real strike through StopRulesEngine, so repeated tests build up strikes
            // for the test package; no app is frozen. The count is at least 1, and at 3 or more
            // the title changes and the stored alert is urgent, though it is posted on the soft
            // channel.
            ensureChannels(context)
            val testPkg = "com.example.testloop"
            val strikeOutcome = StopRulesEngine.recordStrike(context, testPkg, "Simulated crash loop test")
            val strikeCount = strikeOutcome.strikeCount7d.coerceAtLeast(1)
            val loopTitle = if (strikeCount >= 3) "[TEST] Paused Crash-Looping App: TestLoop" else "[TEST] Crash Loop: TestLoop (Strike $strikeCount/3)"
            val loopBody = "Strike $strikeCount/3: TestLoop crashed 4x in 2h (~every 30m) • Cause: IllegalStateException: Simulated loop"
            val db = VitalsTimelineDb.get(context)
            db.recordAlert(ALERT_CRASH_LOOP_ID, loopTitle, loopBody, loopBody, isUrgent = strikeCount >= 3, packageName = testPkg)
            postTestNotif(context, ALERT_CRASH_LOOP_ID, CHANNEL_REMINDER_SOFT, loopTitle, loopBody)
            return strikeCount
        }

        fun injectTestChargeGuardrail(context: Context) {
            ensureChannels(context)
            // The title shows a fixed 99%, while the body uses the saved charge limit and the
            // stored detail is the recent charge-session summary.
            val settings = WatchdogConfig.load(context)
            val sessionDetail = VitalsTimelineDb.get(context).buildRecentChargeSessionDetail(settings.useFahrenheit)
            val guardTitle = "[TEST] Charge Guardrail Reached (99%)"
            val guardBody = "Reached your ${settings.chargeLimitPercent}% target (soft Yellow reminder — no red badge)."
            val db = VitalsTimelineDb.get(context)
            db.recordAlert(ALERT_CHARGE_ID, guardTitle, guardBody, sessionDetail, isUrgent = false)
            postTestNotif(context, ALERT_CHARGE_ID, CHANNEL_REMINDER_SOFT, guardTitle, guardBody)
        }

        /**
         * No priority is set here, so the channel's importance decides how the test notification
         * is shown; failures are swallowed.
         */
        private fun postTestNotif(context: Context, id: Int, channelId: String, title: String, body: String) {
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val intent = Intent(context, MainActivity::class.java).apply {
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val pi = PendingIntent.getActivity(context, id, intent, flags)

                val notif = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_stat_cyrizo)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()

                nm.notify(id, notif)
            } catch (_: Throwable) {}
        }
    }
}
