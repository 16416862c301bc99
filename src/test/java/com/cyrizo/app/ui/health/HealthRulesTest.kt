/*
 * Checks, without opening the app, the rules the Health screens rely on. These are byCategory's
 * grouping and value text for a fixed snapshot, DeviceVitalsReader's verdict as battery, current
 * and thermal readings change, and the history formatters and CSV export. verdictFor sets the
 * battery broadcast, the current property and the thermal status, then reads a fresh snapshot.
 * Each call therefore sees only the values it passed.
 */
package com.cyrizo.app.ui.health

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.core.vitals.HealthVerdict
import com.cyrizo.app.core.watchdog.AppForensicStat
import com.cyrizo.app.ui.screens.AppHistoryExporter
import com.cyrizo.app.ui.screens.AppHistoryFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the Health screens rest on: how vitals group, when the verdict turns, and the units. */
@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * 3L shl 30 is 3 GiB. RAM of 3 out of 4 GiB and storage of 60 out of 64 GiB give the fractions
     * 0.75 and 0.9375 checked below.
     */
    private fun snapshot(charging: Boolean) = DeviceVitalsSnapshot(
        batteryPercent = 80, isCharging = charging, batteryTempC = 36.4f, batteryVoltageV = 4.2f,
        currentMa = -850, powerWatts = 3.57f, thermalStatus = 0, thermalLabel = "Cool (Nominal)",
        ramUsedBytes = 3L shl 30, ramTotalBytes = 4L shl 30, storageUsedBytes = 60L shl 30,
        storageTotalBytes = 64L shl 30, installedUserAppsCount = 42,
        verdict = HealthVerdict(HealthSeverity.NOMINAL, "ok", "ok"),
    )

    @Test
    fun categoriesGroupTheReadingsInTabOrder() {
        val unplugged = snapshot(charging = false).byCategory()
        // Comparing keys as a list checks their order, not just which categories exist.
        assertEquals(listOf("Battery", "Thermal", "Memory", "Storage", "Apps"), unplugged.keys.toList())
        val battery = unplugged.getValue("Battery").associate { it.label to it.value }
        assertEquals("80%", battery["Level"])
        assertEquals("36.4°C", battery["Temperature"])
        // The sign of the current never shows; the label says which way it flows.
        assertEquals("850 mA • 3.6 W", battery["Drain rate"])
        val ram = unplugged.getValue("Memory").single()
        assertEquals("3.0 GB of 4.0 GB", ram.value)
        assertEquals(0.75f, ram.usedFraction!!, 0.001f)
        assertEquals(0.9375f, unplugged.getValue("Storage").single().usedFraction!!, 0.001f)
        assertEquals("42", unplugged.getValue("Apps").single().value)

        val plugged = snapshot(charging = true).byCategory().getValue("Battery").associate { it.label to it.value }
        // Charging renames the row from Drain rate to Charge rate and keeps the same value.
        assertEquals("80% • Charging", plugged["Level"])
        assertEquals("850 mA • 3.6 W", plugged["Charge rate"])
    }

    private fun verdictFor(tempC: Float, charging: Boolean = false, currentMa: Int = 0, thermal: Int = 0): HealthVerdict {
        setBattery(ctx, pct = 50, tempC = tempC, charging = charging, currentMa = currentMa)
        // The thermal status is set on every call, 0 by default, so one call's status never
        // carries into the next.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(thermal)
        return DeviceVitalsReader.readSnapshot(ctx).verdict
    }

    @Test
    fun verdictTurnsAtTheHeatThermalAndDrainThresholds() {
        // 43.0°C is the first critical temperature and 39.0°C the first attention one; 42.9 and
        // 38.9 each sit just below a bound.
        assertEquals("Device Running Hot (43.0°C)", verdictFor(43.0f).headline)
        assertEquals(HealthSeverity.CRITICAL, verdictFor(43.0f).severity)
        assertEquals("Elevated Heat (42.9°C)", verdictFor(42.9f).headline)
        assertEquals(HealthSeverity.ATTENTION, verdictFor(39.0f).severity)
        assertEquals(HealthSeverity.NOMINAL, verdictFor(38.9f).severity)
        // Android's own thermal status outranks a cool battery.
        assertEquals(HealthSeverity.CRITICAL, verdictFor(30f, thermal = PowerManager.THERMAL_STATUS_SEVERE).severity)
        assertEquals(HealthSeverity.ATTENTION, verdictFor(30f, thermal = PowerManager.THERMAL_STATUS_MODERATE).severity)
        // Draw counts only while unplugged, and only past 1200 mA.
        assertEquals("Heavy Power Draw (1500 mA)", verdictFor(30f, currentMa = -1500).headline)
        // Exactly 1200 mA stays NOMINAL, so the bound is strict.
        assertEquals(HealthSeverity.NOMINAL, verdictFor(30f, currentMa = -1200).severity)
        assertEquals(HealthSeverity.NOMINAL, verdictFor(30f, charging = true, currentMa = -1500).severity)
        // A phone without the current property answers Integer.MIN_VALUE: that is no reading, not a huge draw.
        shadowOf(ctx.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, Int.MIN_VALUE)
        // Both the current and the power figure read zero.
        val unread = DeviceVitalsReader.readSnapshot(ctx)
        assertEquals(0, unread.currentMa)
        assertEquals(0f, unread.powerWatts, 0f)
    }

    @Test
    fun historyFormatsKeepTheirUnits() {
        // 400 ms shows as 1s, 150,000 ms (2.5 minutes) as 2m, and 3,720,000 ms (62 minutes) as 1h
        // 2m.
        assertEquals("0s", AppHistoryFormat.duration(0))
        assertEquals("1s", AppHistoryFormat.duration(400))
        assertEquals("2m", AppHistoryFormat.duration(150_000))
        assertEquals("1h 2m", AppHistoryFormat.duration(3_720_000))
        // 5,000,000 bytes is about 4.77 MiB, shown as 5 MB. 1,610,612,736 is exactly 1.5 × 1024³,
        // so GB here are binary.
        assertEquals("5 MB", AppHistoryFormat.bytes(5_000_000))
        assertEquals("1.5 GB", AppHistoryFormat.bytes(1_610_612_736))
        assertEquals("n/a", AppHistoryFormat.power(null))
        // 12.34 shows to one decimal place as 12.3.
        assertEquals("12.3 mAh", AppHistoryFormat.power(12.34))

        // The uid 10_001 does not appear in the row. The label is quoted with its quotes doubled
        // because it holds a comma and quotes, the null column stays empty, and lines()[1] skips
        // the header.
        val stat = AppForensicStat("com.example.a", "Say \"Hi\", Inc", 10_001, 60_000, 0, 3_000, 2_000, null, 1, 7)
        assertEquals(
            "com.example.a,\"Say \"\"Hi\"\", Inc\",60000,0,3000,2000,,1,7",
            AppHistoryExporter.toCsv(listOf(stat)).lines()[1],
        )
    }
}
