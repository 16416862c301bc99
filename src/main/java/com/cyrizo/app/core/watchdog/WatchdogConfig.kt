/*
 * Keeps the watchdog settings in a SharedPreferences file in device-protected storage and maps
 * them to and from WatchdogSettings. Every read and write goes through prefs(). Once the user is
 * unlocked, prefs() moves any credential-protected copy of the file into device storage. load()
 * fills in defaults, clamps values to their allowed ranges and runs a one-time fix of the
 * temperature threshold, and save() writes every field and marks that fix done. The object also
 * checks quiet hours, formats hours and temperatures, and keeps a separate set of allowed culprit
 * package names.
 */
package com.cyrizo.app.core.watchdog

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager

import com.cyrizo.app.BuildConfig

import java.util.Calendar

/** SharedPreferences-backed watchdog settings. */
object WatchdogConfig {
    private const val PREFS_NAME = "cyrizo_watchdog"

    private const val KEY_ENABLED = "watchdog_enabled"
    private const val KEY_USE_F = "use_fahrenheit"
    private const val KEY_TEMP_ALERT_C = "temp_alert_c"
    private const val KEY_TEMP_MIGRATED_45 = "temp_migrated_45"
    private const val KEY_DRAIN_ALERT_MA = "drain_alert_ma"
    private const val KEY_RESPECT_DND = "respect_dnd_silent_visual"
    private const val KEY_QUIET_HOURS_ON = "quiet_hours_enabled"
    private const val KEY_QUIET_START_HR = "quiet_hours_start_hour"
    private const val KEY_QUIET_END_HR = "quiet_hours_end_hour"
    private const val KEY_CHARGE_LIMIT_ON = "charge_limit_alarm_enabled"
    private const val KEY_CHARGE_LIMIT_PCT = "charge_limit_percent"
    private const val KEY_LOW_BAT_ON = "low_battery_reminder_enabled"
    private const val KEY_LOW_BAT_PCT = "low_battery_percent"
    private const val KEY_MONITOR_OWN_APPS = "monitor_honufon_own_apps"
    private const val KEY_AUTO_KILL = "max_auto_kill_runaway"
    private const val KEY_AUTO_SAVER = "max_auto_battery_saver"
    private const val KEY_AUTO_PAUSE_FC = "max_auto_pause_fast_charge"
    private const val KEY_ALLOWED_CULPRITS = "allowed_culprit_packages"

    /**
     * This runs on every access, so the move is tried each time the user is unlocked. runCatching
     * swallows any failure of the move, and reads then see only what is already in device storage.
     */
    private fun prefs(context: Context): SharedPreferences {
        // Use Device Protected Storage so settings are readable before first
        // unlock, and migrate any existing prefs into it once the user is
        // unlocked.
        val deContext = context.createDeviceProtectedStorageContext()
        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
        // If UserManager cannot be obtained, the user counts as locked and no move is attempted.
        val unlocked = userManager?.isUserUnlocked == true
        if (unlocked) {
            runCatching {
                deContext.moveSharedPreferencesFrom(context, PREFS_NAME)
            }
        }
        return deContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun load(context: Context): WatchdogSettings {
        val p = prefs(context)
        var tempAlert = p.getFloat(KEY_TEMP_ALERT_C, 45f)
        // One-time migration: stored thresholds below 43°C are bumped to the
        // 45°C default.
        if (!p.getBoolean(KEY_TEMP_MIGRATED_45, false)) {
            // For example, a stored 40°C becomes 45°C and is written back, while a stored 44°C is
            // kept. In both cases the flag is set, so this check never runs again.
            if (tempAlert < 43f) {
                tempAlert = 45f
                p.edit().putFloat(KEY_TEMP_ALERT_C, 45f)
                    .putBoolean(KEY_TEMP_MIGRATED_45, true).apply()
            } else {
                p.edit().putBoolean(KEY_TEMP_MIGRATED_45, true).apply()
            }
        }
        // Clamping only changes the value returned; the stored value is not rewritten. For
        // example, a saved charge limit of 100 loads as 95, a low-battery level of 2 loads as 5,
        // and a temperature of 50 loads as 48. drainAlertMa is not clamped. monitorOwnApps
        // defaults to on only in debug builds.
        return WatchdogSettings(
            enabled = p.getBoolean(KEY_ENABLED, false),
            useFahrenheit = p.getBoolean(KEY_USE_F, true),
            tempAlertC = tempAlert.coerceIn(42f, 48f),
            drainAlertMa = p.getInt(KEY_DRAIN_ALERT_MA, 1200),
            respectDndSilentVisual = p.getBoolean(KEY_RESPECT_DND, true),
            quietHoursEnabled = p.getBoolean(KEY_QUIET_HOURS_ON, true),
            quietHoursStartHour = p.getInt(KEY_QUIET_START_HR, 22).coerceIn(0, 23),
            quietHoursEndHour = p.getInt(KEY_QUIET_END_HR, 7).coerceIn(0, 23),
            chargeLimitAlarmEnabled = p.getBoolean(KEY_CHARGE_LIMIT_ON, false),
            chargeLimitPercent = p.getInt(KEY_CHARGE_LIMIT_PCT, 80).coerceIn(75, 95),
            lowBatteryReminderEnabled = p.getBoolean(KEY_LOW_BAT_ON, true),
            lowBatteryPercent = p.getInt(KEY_LOW_BAT_PCT, 15).coerceIn(5, 20),
            monitorOwnApps = p.getBoolean(KEY_MONITOR_OWN_APPS, BuildConfig.DEBUG),
            autoKillRunawayEnabled = p.getBoolean(KEY_AUTO_KILL, false),
            autoBatterySaverEnabled = p.getBoolean(KEY_AUTO_SAVER, false),
            autoPauseFastChargeOnHeat = p.getBoolean(KEY_AUTO_PAUSE_FC, false),
        )
    }

    /**
     * Values are stored as given, without clamping, and load() applies the ranges when they are
     * read back. apply() writes asynchronously.
     */
    fun save(context: Context, settings: WatchdogSettings) {
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, settings.enabled)
            .putBoolean(KEY_USE_F, settings.useFahrenheit)
            .putFloat(KEY_TEMP_ALERT_C, settings.tempAlertC)
            // Mark migration complete so the next load() doesn't clobber a
            // value the user just saved.
            .putBoolean(KEY_TEMP_MIGRATED_45, true)
            .putInt(KEY_DRAIN_ALERT_MA, settings.drainAlertMa)
            .putBoolean(KEY_RESPECT_DND, settings.respectDndSilentVisual)
            .putBoolean(KEY_QUIET_HOURS_ON, settings.quietHoursEnabled)
            .putInt(KEY_QUIET_START_HR, settings.quietHoursStartHour)
            .putInt(KEY_QUIET_END_HR, settings.quietHoursEndHour)
            .putBoolean(KEY_CHARGE_LIMIT_ON, settings.chargeLimitAlarmEnabled)
            .putInt(KEY_CHARGE_LIMIT_PCT, settings.chargeLimitPercent)
            .putBoolean(KEY_LOW_BAT_ON, settings.lowBatteryReminderEnabled)
            .putInt(KEY_LOW_BAT_PCT, settings.lowBatteryPercent)
            .putBoolean(KEY_MONITOR_OWN_APPS, settings.monitorOwnApps)
            .putBoolean(KEY_AUTO_KILL, settings.autoKillRunawayEnabled)
            .putBoolean(KEY_AUTO_SAVER, settings.autoBatterySaverEnabled)
            .putBoolean(KEY_AUTO_PAUSE_FC, settings.autoPauseFastChargeOnHeat)
            .apply()
    }

    /**
     * Uses the device's current local hour. When start <= end, the quiet window is start up to but
     * not including end, so 9 to 17 covers 9:00 to 16:59, and equal hours give an empty window.
     * When start > end, the window wraps past midnight, so the defaults 22 and 7 make hours 22, 23
     * and 0 through 6 quiet.
     */
    fun isInQuietHours(settings: WatchdogSettings): Boolean {
        if (!settings.quietHoursEnabled) return false
        val nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val start = settings.quietHoursStartHour
        val end = settings.quietHoursEndHour
        return if (start <= end) {
            nowHour in start until end
        } else {
            nowHour >= start || nowHour < end
        }
    }

    /**
     * Format [hour24] (0..23) as a 12-hour label like `"9:00 AM"` (no leading
     * zero on the hour).
     */
    fun formatHour(hour24: Int): String {
        // Out-of-range input is clamped first, so 25 is shown as 11:00 PM.
        val h = hour24.coerceIn(0, 23)
        val meridiem = if (h < 12) "AM" else "PM"
        // Hour 0 shows as 12 AM, 12 stays 12 PM, and 13 becomes 1 PM.
        val display = when {
            h == 0 -> 12
            h > 12 -> h - 12
            else -> h
        }
        return "$display:00 $meridiem"
    }

    /**
     * Uses F = C × 9/5 + 32, so 45°C gives "113.0°F" with one decimal. format() uses the default
     * locale, so the decimal separator can vary.
     */
    fun formatTemp(tempC: Float, useFahrenheit: Boolean, decimals: Int = 1): String =
        if (useFahrenheit) {
            val f = tempC * 9f / 5f + 32f
            "%.${decimals}f°F".format(f)
        } else {
            "%.${decimals}f°C".format(tempC)
        }

    /**
     * toSet() returns a new set, so callers never hold the instance that getStringSet returned. A
     * missing key gives an empty set.
     */
    fun getAllowedCulprits(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_ALLOWED_CULPRITS, emptySet())?.toSet() ?: emptySet()

    /**
     * A new set is built and stored instead of changing the stored one. Adding a package that is
     * already present leaves the contents unchanged.
     */
    fun addAllowedCulprit(context: Context, pkg: String) {
        val existing = getAllowedCulprits(context)
        val updated = existing + pkg
        prefs(context).edit().putStringSet(KEY_ALLOWED_CULPRITS, updated).apply()
    }

    /**
     * Removing a package that is not in the set writes the same contents back.
     */
    fun removeAllowedCulprit(context: Context, pkg: String) {
        val existing = getAllowedCulprits(context)
        val updated = existing - pkg
        prefs(context).edit().putStringSet(KEY_ALLOWED_CULPRITS, updated).apply()
    }
}
