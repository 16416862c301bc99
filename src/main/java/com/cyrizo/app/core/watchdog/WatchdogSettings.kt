package com.cyrizo.app.core.watchdog

import com.cyrizo.app.BuildConfig

/**
 * Quiet hours default to 22 through 7, a window that crosses midnight, so start is greater than
 * end. The charge-limit fields have no defaults and must always be given.
 */
data class WatchdogSettings(
    val enabled: Boolean,
    val useFahrenheit: Boolean,
    val tempAlertC: Float,
    val drainAlertMa: Int,
    val respectDndSilentVisual: Boolean,
    val quietHoursEnabled: Boolean = true,
    val quietHoursStartHour: Int = 22,
    val quietHoursEndHour: Int = 7,
    val chargeLimitAlarmEnabled: Boolean,
    val chargeLimitPercent: Int,
    val lowBatteryReminderEnabled: Boolean = true,
    /** Battery level for the low-battery reminder. */
    val lowBatteryPercent: Int = 15,
    /** Defaults on in debug builds. */
    val monitorOwnApps: Boolean = BuildConfig.DEBUG,
    /** Opt-in global kill switch. Off by default. */
    val autoKillRunawayEnabled: Boolean = false,
    /** Opt-in Battery Saver automation. Off by default. */
    val autoBatterySaverEnabled: Boolean = false,
    /** Opt-in automation: pause fast charging when the device runs hot. Off by default. */
    val autoPauseFastChargeOnHeat: Boolean = false,
) {
    /** CPU floor for a culprit scan: the 25% at which the service names a suspect app. */
    val cpuThreshold: Float get() = 25f
}
