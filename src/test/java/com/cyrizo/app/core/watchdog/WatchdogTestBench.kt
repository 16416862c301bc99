package com.cyrizo.app.core.watchdog

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.core.vitals.HealthVerdict
import com.cyrizo.stubs.phone.PhoneStandIn
import kotlinx.coroutines.runBlocking
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbPairingClient
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** The phone as the watchdog tests set it up: battery broadcast, Max Engine on the phone stand-in, a fresh timeline. */
object WatchdogTestBench {

    /** Starts the phone stand-in, pairs with its code as the pairing service does, and starts the Max Engine. */
    fun startEngine(context: Context): PhoneStandIn {
        val phone = PhoneStandIn.start(Files.createTempDirectory("phone").toFile())
        val key = AdbKey(PreferenceAdbKeyStore(MaxEngineManager.enginePrefs(context)), "cyrizo")
        check(AdbPairingClient("127.0.0.1", phone.pairingPort, phone.pairingCode, key).start())
        MaxEngineManager.markPaired(context)
        check(runBlocking { MaxEngineManager.startServerViaWirelessAdb(context) }.first)
        return phone
    }

    /** The sticky ACTION_BATTERY_CHANGED the phone keeps (level %, tenths of °C, millivolts) and its current in µA. */
    @Suppress("DEPRECATION")
    fun battery(context: Context, percent: Int, tempC: Float, charging: Boolean = false, currentUa: Int = -350_000) {
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, currentUa)
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, (tempC * 10).toInt())
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra(
                    BatteryManager.EXTRA_STATUS,
                    if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
                )
        )
    }

    /** The timeline is a process-wide singleton; each test gets its own over this test's files. */
    fun freshDb(context: Context): VitalsTimelineDb {
        val field = VitalsTimelineDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as VitalsTimelineDb?)?.close()
        field.set(null, null)
        return VitalsTimelineDb.get(context)
    }

    /** Moves every stored sample [ms] into the past, as if it had been recorded that long ago. */
    fun ageSamples(db: VitalsTimelineDb, ms: Long, where: String = "1") =
        db.writableDatabase.execSQL("UPDATE vitals_log SET ts = ts - ? WHERE $where", arrayOf<Any>(ms))

    fun snap(
        tempC: Float = 30f,
        percent: Int = 50,
        charging: Boolean = false,
        currentMa: Int = -300,
        watts: Float = 1.2f,
        thermal: Int = 0,
    ) = DeviceVitalsSnapshot(
        batteryPercent = percent, isCharging = charging, batteryTempC = tempC, batteryVoltageV = 4f,
        currentMa = currentMa, powerWatts = watts, thermalStatus = thermal, thermalLabel = "Cool (Nominal)",
        ramUsedBytes = 1L shl 30, ramTotalBytes = 4L shl 30, storageUsedBytes = 1L shl 30, storageTotalBytes = 8L shl 30,
        installedUserAppsCount = 3, verdict = HealthVerdict(HealthSeverity.NOMINAL, "ok", "ok"),
    )

    fun settings(
        tempAlertC: Float = 45f,
        autoKill: Boolean = false,
        autoSaver: Boolean = false,
    ) = WatchdogSettings(
        enabled = true, useFahrenheit = false, tempAlertC = tempAlertC, drainAlertMa = 1200,
        respectDndSilentVisual = true, chargeLimitAlarmEnabled = true, chargeLimitPercent = 80,
        autoKillRunawayEnabled = autoKill, autoBatterySaverEnabled = autoSaver,
    )
}
