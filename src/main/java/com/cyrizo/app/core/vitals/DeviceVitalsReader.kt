/*
 * Builds a one-shot DeviceVitalsSnapshot from battery, thermal, memory, storage and
 * package-manager readings, queried afresh on every call with no state kept between calls.
 * readSnapshot converts each reading to common units, then passes temperature, thermal status,
 * charging state, current and free-storage percentage to buildHonestVerdict, which picks one
 * HealthVerdict by fixed priority. Missing battery data falls back to zeros, and a failure to list
 * apps yields a count of 0.
 */
package com.cyrizo.app.core.vitals

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import com.cyrizo.app.core.logging.AppLogger

/**
 * Safe, immediate, local read-access wrapper for system telemetry.
 * Readings come directly from Android framework APIs.
 */
object DeviceVitalsReader {

    fun readSnapshot(context: Context): DeviceVitalsSnapshot {
        // A null receiver just returns the last sticky ACTION_BATTERY_CHANGED intent without
        // staying registered; the intent can be null, which drives the fallbacks below.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // 1. Battery State Extractions
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Level is scaled to 100: level 45 with scale 50 gives 90, while a missing level or
        // non-positive scale reports 0.
        val batteryPct = if (level >= 0 && scale > 0) (level * 100) / scale else 0

        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // FULL also counts as charging, which later keeps the heavy-draw verdict from firing.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL

        val tempRaw = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        // The extra is in tenths of a degree, so 312 becomes 31.2°C; a missing intent gives 0.0.
        val temperatureC = tempRaw / 10.0f

        val voltageRaw = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0)
        // Millivolts to volts: 4200 becomes 4.2 V.
        val voltageV = voltageRaw / 1000.0f

        // 2. Hardware Accurate Power Draw (No Fakes)
        // BATTERY_PROPERTY_CURRENT_NOW is valid on supported chipsets. Negative = discharging.
        var rawCurrentNowUa = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // A chipset without the property answers Integer.MIN_VALUE, which reads as no current.
        if (rawCurrentNowUa == Int.MIN_VALUE) rawCurrentNowUa = 0
        // Normalize mixed hardware scales (nA vs uA vs mA)
        // Convert absolute values > 10,000 down to milliamps scale
        val currentNowMa = if (kotlin.math.abs(rawCurrentNowUa) > 10000) {
            // Large magnitudes are treated as microamps: -850000 becomes -850 mA, and the sign is
            // kept.
            rawCurrentNowUa / 1000
        } else {
            // Magnitudes up to 10000 are taken as milliamps already, so 850 stays 850.
            rawCurrentNowUa
        }
        // Power (W) = |Current (mA)| / 1000 * Voltage (V)
        val currentDrawW = (kotlin.math.abs(currentNowMa) / 1000.0f) * voltageV

        // 3. Thermal Status Extraction
        // API 29+ PowerManager Thermal State
        val tStatus = powerManager.currentThermalStatus
        // Any value outside the listed PowerManager constants falls back to Unknown.
        val tStatusLabel = when (tStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "Cool (Nominal)"
            PowerManager.THERMAL_STATUS_LIGHT -> "Warm (Light)"
            PowerManager.THERMAL_STATUS_MODERATE -> "Throttling (Moderate)"
            PowerManager.THERMAL_STATUS_SEVERE -> "Hot — Heavy Throttling"
            PowerManager.THERMAL_STATUS_CRITICAL -> "Critical Heat"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "Emergency Thermal"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "Thermal Shutdown Risk"
            else -> "Unknown"
        }

        // 4. RAM State Extractions
        val memInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills memInfo in place, so its fields are only meaningful after this call.
        activityManager.getMemoryInfo(memInfo)
        val totalRamBytes = memInfo.totalMem
        // Used RAM is total minus available, clamped so it never goes negative.
        val ramUsedBytes = (memInfo.totalMem - memInfo.availMem).coerceAtLeast(0L)

        // 5. Internal Storage Extractions
        val dataDir = Environment.getDataDirectory()
        // StatFs on the data directory measures the internal data partition; availableBytes is the
        // space usable by apps.
        val stat = StatFs(dataDir.path)
        val totalStorageBytes = stat.totalBytes
        val freeStorageBytes = stat.availableBytes
        val usedStorageBytes = (totalStorageBytes - freeStorageBytes).coerceAtLeast(0L)

        // 6. User Apps Count
        val userAppsCount = try {
            // Counts apps without FLAG_SYSTEM among those the package manager returns to this app,
            // so updated system apps are excluded too.
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            pm.getInstalledApplications(0).count {
                (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0
            }
        } catch (t: Throwable) {
            // Any failure is logged and reported as 0, which looks the same as having no user
            // apps.
            AppLogger.w(AppLogger.Category.APPS, "Could not enumerate installed apps: ${t.message}")
            0
        }

        // 7. Honest mathematical/heuristic health evaluation
        val storageHealthPercent = if (totalStorageBytes > 0) {
            (freeStorageBytes * 100.0f) / totalStorageBytes
        } else 100.0f

        // The storage figure is the free share: 12 GB free of 128 GB gives about 9.4, and a zero
        // total gives 100, so no storage warning fires.
        val verdict = buildHonestVerdict(temperatureC, tStatus, isCharging, currentNowMa, storageHealthPercent)

        // currentMa keeps its sign while powerWatts uses the magnitude, so -850 mA at 4.2 V gives
        // 3.57 W.
        return DeviceVitalsSnapshot(
            batteryPercent = batteryPct,
            isCharging = isCharging,
            batteryTempC = temperatureC,
            batteryVoltageV = voltageV,
            currentMa = currentNowMa,
            powerWatts = currentDrawW,
            thermalStatus = tStatus,
            thermalLabel = tStatusLabel,
            ramUsedBytes = ramUsedBytes,
            ramTotalBytes = totalRamBytes,
            storageUsedBytes = usedStorageBytes,
            storageTotalBytes = totalStorageBytes,
            installedUserAppsCount = userAppsCount,
            verdict = verdict
        )
    }

    /**
     * The first matching branch wins, so a hot device never reports low storage or heavy draw.
     */
    private fun buildHonestVerdict(temp: Float, thermal: Int, isCharging: Boolean, currentMa: Int, storageFreePct: Float): HealthVerdict {
        // Evaluate states in priority order: heat, storage, then power draw
        return when {
            // THERMAL_STATUS constants are ordered integers, so SEVERE or any higher status, or a
            // battery at 43°C or above, is critical.
            thermal >= PowerManager.THERMAL_STATUS_SEVERE || temp >= 43.0f -> {
                HealthVerdict(
                    severity = HealthSeverity.CRITICAL,
                    headline = "Device Running Hot (${"%.1f".format(temp)}°C)",
                    detail = "Android is actively throttling performance to protect hardware. Use Max Mode to pinpoint runaway background processes."
                )
            }
            // MODERATE status or 39°C upward is attention; 40.5°C with status NONE lands here.
            thermal >= PowerManager.THERMAL_STATUS_MODERATE || temp >= 39.0f -> {
                HealthVerdict(
                    severity = HealthSeverity.ATTENTION,
                    headline = "Elevated Heat (${"%.1f".format(temp)}°C)",
                    detail = "Mild thermal throttling detected. Keep an eye on active apps or fast charging."
                )
            }
            // Only reached when heat is fine: 8% free triggers this, 10% does not.
            storageFreePct < 10.0f -> {
                HealthVerdict(
                    severity = HealthSeverity.ATTENTION,
                    headline = "Storage Low (${"%.0f".format(storageFreePct)}% Free)",
                    detail = "Low free flash space slows Android down. Open Clean to review large files and duplicates."
                )
            }
            // Draw counts only while not charging or full; -1500 mA triggers this, exactly 1200
            // does not.
            !isCharging && kotlin.math.abs(currentMa) > 1200 -> {
                HealthVerdict(
                    severity = HealthSeverity.ATTENTION,
                    headline = "Heavy Power Draw (${kotlin.math.abs(currentMa)} mA)",
                    detail = "Battery is draining rapidly right now. If you aren't gaming or recording video, check for a stuck background app."
                )
            }
            else -> {
                HealthVerdict(
                    severity = HealthSeverity.NOMINAL,
                    headline = "All Surface Systems Nominal",
                    detail = "Battery is cool (${"%.1f".format(temp)}°C), no thermal throttling, and storage has healthy headroom."
                )
            }
        }
    }
}
