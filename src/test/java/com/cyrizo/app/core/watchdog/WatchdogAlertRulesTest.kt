package com.cyrizo.app.core.watchdog

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.watchdog.CyriZoWatchdogService.Companion as Ids
import com.cyrizo.app.core.watchdog.WatchdogTestBench.settings
import com.cyrizo.app.core.watchdog.WatchdogTestBench.snap
import com.cyrizo.stubs.phone.PhoneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The watchdog's alert rules, one monitoring tick at a time: each tick is the service's own
 * evaluation of one snapshot, and passing time moves both the phone's clock and the service's
 * cooldown stamps.
 */
@RunWith(RobolectricTestRunner::class)
class WatchdogAlertRulesTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var service: CyriZoWatchdogService
    private lateinit var db: VitalsTimelineDb
    /**
     * Stays null unless a test starts the engine, so tearDown stops only an engine that is
     * actually running.
     */
    private var phone: PhoneStandIn? = null

    /**
     * Looked up by its exact parameter list. The third type must be javaPrimitiveType, because the
     * boxed Boolean class would not match the declared signature and getDeclaredMethod would
     * throw.
     */
    private val evaluate = CyriZoWatchdogService::class.java.getDeclaredMethod(
        "evaluateAlerts", DeviceVitalsSnapshot::class.java, WatchdogSettings::class.java, Boolean::class.javaPrimitiveType,
    ).apply { isAccessible = true }

    @Before
    fun setUp() {
        // The timeline is reset before the service is built, so every stored alert read back
        // belongs to this test alone.
        db = WatchdogTestBench.freshDb(app)
        // A new service per test means no cooldown or hold stamp carries over from an earlier
        // test.
        service = Robolectric.buildService(CyriZoWatchdogService::class.java).create().get()
    }

    @After
    fun tearDown() {
        phone?.stop()
    }

    /**
     * Returns evaluateAlerts' note for one snapshot, or null when it gives none. Screen state
     * defaults to on, so screen-off paths run only where a test passes false.
     */
    private fun tick(s: DeviceVitalsSnapshot, st: WatchdogSettings = settings(), screenOn: Boolean = true) =
        evaluate.invoke(service, s, st, screenOn) as String?

    /** The stored alert's row id: a repost replaces the row, so a new id means the alert fired again. */
    private fun alertRow(id: Int) = db.getUndismissedAlerts().firstOrNull { it.notifId == id }

    /**
     * Advances the shadow clock by min minutes, then subtracts min × 60,000 ms from the service's
     * stamp fields. A stamp is picked by its name, so a stamp named any other way would never age.
     */
    private fun passMinutes(min: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(min))
        // Only primitive long fields are considered. The filter keeps those named last…Ms, plus
        // warmHoldStartMs.
        for (f in CyriZoWatchdogService::class.java.declaredFields) {
            if (f.type != Long::class.javaPrimitiveType) continue
            if (!(f.name.startsWith("last") && f.name.endsWith("Ms")) && f.name != "warmHoldStartMs") continue
            f.isAccessible = true
            val v = f.getLong(service)
            // A stamp of zero or less is unset and stays untouched. For example, passMinutes(5)
            // turns a stamp of 1,000,000 into 700,000.
            if (v > 0) f.setLong(service, v - min * 60_000)
        }
    }

    @Test
    fun heatAlertsAtThresholdThenAutoProtectsUntilCooldownEnds() {
        phone = WatchdogTestBench.startEngine(app).apply {
            addPackage("com.example.burner", 10055)
            addProcess(4321, "u0_a55", 62.0, "300M", "com.example.burner")
        }
        val st = settings(tempAlertC = 45f, autoKill = true)
        // 44.9 °C is just under the 45 °C alert level, so no heat row may be stored.
        tick(snap(tempC = 44.9f), st)
        assertNull(alertRow(Ids.ALERT_HEAT_ID))

        // Exactly 45.0 °C is enough to fire, so the threshold is inclusive.
        assertTrue(tick(snap(tempC = 45f), st)!!.startsWith("Urgent heat: 45.0°C"))
        val first = alertRow(Ids.ALERT_HEAT_ID)!!
        assertTrue(first.isUrgent)
        assertEquals("com.example.burner", first.packageName)

        // Still hot within 15 minutes: no fresh alert, Max protects instead.
        passMinutes(5)
        val note = tick(snap(tempC = 46f), st)!!
        assertTrue(note, note.startsWith("Max auto-protected at 46.0°C: enabled Low Power Mode & stopped & paused com.example.burner"))
        assertEquals("1", phone!!.getSetting("global", "low_power"))
        assertTrue(phone!!.packageFlags("com.example.burner")!!.containsAll(setOf("stopped", "suspended")))
        // Auto-protection rewrites the stored heat row rather than adding another.
        assertTrue(alertRow(Ids.ALERT_HEAT_ID)!!.title.startsWith("CyriZo Protected Your Phone"))

        // 16 more minutes puts 21 minutes since the first alert, past the 15-minute window, so the
        // plain overheating alert returns.
        passMinutes(16)
        tick(snap(tempC = 46f), st)
        assertTrue(alertRow(Ids.ALERT_HEAT_ID)!!.title.startsWith("Phone Overheating"))

        // With the engine gone nothing can be done, and nothing is claimed.
        phone!!.stop()
        // After the engine stops, one minute passes. The tick still reports urgent heat and keeps
        // the plain title.
        passMinutes(1)
        assertTrue(tick(snap(tempC = 46f), st)!!.startsWith("Urgent heat"))
        assertTrue(alertRow(Ids.ALERT_HEAT_ID)!!.title.startsWith("Phone Overheating"))
    }

    @Test
    fun idleDrainNeedsTwoScreenOffTicksAfterTheStartupWindow() {
        // 1500 mA of discharge is above the 1200 mA drain level that settings() sets.
        val drain = snap(currentMa = -1500, watts = 6f)
        // The first minutes after boot are blamed on startup, and nothing is posted without a culprit.
        assertEquals("OS boot/unlock activity (1500 mA)", tick(drain, screenOn = false))
        // Four minutes on, the tick is past the startup window, so the startup explanation no
        // longer applies.
        passMinutes(4)
        // This tick is under the drain level at 1100 mA, and its note is not checked.
        tick(snap(currentMa = -1100), screenOn = false)
        // The first over-level screen-off tick after the window returns null and stores nothing.
        assertNull(tick(drain, screenOn = false))
        assertNull(alertRow(Ids.ALERT_DRAIN_ID))
        // The second over-level screen-off tick in a row fires the urgent drain alert.
        assertEquals("Sustained screen-off drain: 1500 mA", tick(drain, screenOn = false))
        assertTrue(alertRow(Ids.ALERT_DRAIN_ID)!!.isUrgent)
        // A screen-on tick resets the count.
        tick(drain, screenOn = true)
        // After the screen-on reset, a single screen-off tick is again not enough.
        assertNull(tick(drain, screenOn = false))
    }

    @Test
    fun chargeLimitAndLowBatteryRemindAtTheirLevelsEveryThirtyMinutes() {
        // 79% while charging is one under the charge limit of 80 that settings() sets.
        tick(snap(percent = 79, charging = true))
        assertNull(alertRow(Ids.ALERT_CHARGE_ID))
        tick(snap(percent = 80, charging = true))
        val charge = alertRow(Ids.ALERT_CHARGE_ID)!!
        assertFalse(charge.isUrgent)
        assertTrue(charge.detail.startsWith("Currently plugged in"))
        // 20 minutes is inside the 30-minute repeat window, so the row keeps its id and is not
        // reposted.
        passMinutes(20)
        tick(snap(percent = 85, charging = true))
        assertEquals(charge.id, alertRow(Ids.ALERT_CHARGE_ID)!!.id)
        // This brings the total to 31 minutes, past the repeat window, so a new row id proves the
        // reminder fired again.
        passMinutes(11)
        tick(snap(percent = 85, charging = true))
        assertNotEquals(charge.id, alertRow(Ids.ALERT_CHARGE_ID)!!.id)

        // Neither 0% nor 16% is expected to store a low-battery row. 15% is the first level that
        // does.
        tick(snap(percent = 0))
        tick(snap(percent = 16))
        assertNull(alertRow(Ids.ALERT_LOW_BAT_ID))
        tick(snap(percent = 15))
        assertEquals("Low Battery Guardrail (15%)", alertRow(Ids.ALERT_LOW_BAT_ID)!!.title)
    }

    @Test
    fun batterySaverGoesOnWhenLowAndOffOnceRecharged() {
        val st = settings(autoSaver = true)
        // Without the engine the saver can't be turned on, and the reminder doesn't say it was.
        tick(snap(percent = 12), st)
        // The body must not claim the saver was enabled, because no engine is running yet.
        assertTrue(alertRow(Ids.ALERT_LOW_BAT_ID)!!.body.startsWith("Deeply draining"))
        // 31 minutes clears the low-battery reminder's repeat window, so the next tick can store a
        // new body.
        passMinutes(31)
        phone = WatchdogTestBench.startEngine(app)
        tick(snap(percent = 12), st)
        // With the engine up, the same 12% tick sets global low_power to 1.
        assertEquals("1", phone!!.getSetting("global", "low_power"))
        assertTrue(alertRow(Ids.ALERT_LOW_BAT_ID)!!.body.startsWith("Power Saving Mode was enabled"))
        // Off again only from 25% (low level + 10) or on the charger.
        tick(snap(percent = 24), st)
        assertEquals("1", phone!!.getSetting("global", "low_power"))
        tick(snap(percent = 25), st)
        assertEquals("0", phone!!.getSetting("global", "low_power"))
        // A saver the user turns on later is the user's: recharged ticks leave it on.
        phone!!.putSetting("global", "low_power", "1")
        tick(snap(percent = 60, charging = true), st)
        assertEquals("1", phone!!.getSetting("global", "low_power"))
    }

    @Test
    fun warmthRemindsAfterFifteenUnbrokenMinutes() {
        // 43 °C is under the 45 °C alert level, so this tick only starts the warm hold that
        // passMinutes ages through warmHoldStartMs.
        tick(snap(tempC = 43f))
        passMinutes(14)
        tick(snap(tempC = 43f))
        // At 14 minutes the warm hold is one minute short.
        assertNull(alertRow(Ids.ALERT_WARM_ID))
        passMinutes(1)
        // At 15 unbroken minutes the warm reminder fires, and its title carries the duration and
        // the temperature.
        assertTrue(tick(snap(tempC = 43f))!!.startsWith("Sustained warmth (15m)"))
        assertEquals("Phone Warm for 15m (43.0°C)", alertRow(Ids.ALERT_WARM_ID)!!.title)

        // A cooler tick restarts the count.
        db.dismissAllStoredAlerts()
        // Passing 31 minutes moves the later check out of the warm reminder's repeat window, so
        // only the hold can hold it back.
        passMinutes(31)
        // A 41 °C tick breaks the warm streak, so the next 43 °C tick starts the count again from
        // zero.
        tick(snap(tempC = 41f))
        tick(snap(tempC = 43f))
        passMinutes(14)
        tick(snap(tempC = 43f))
        // Only 14 minutes have passed since the restart, so no warm row exists.
        assertNull(alertRow(Ids.ALERT_WARM_ID))
    }

    @Test
    fun startupSpikeNamesTheBusyAppAndCrashLoopStrikesIt() {
        phone = WatchdogTestBench.startEngine(app).apply {
            addPackage("com.example.looper", 10066)
            // The process name has a :sync suffix, yet the spike alert is expected to name the
            // bare package.
            addProcess(777, "u0_a66", 31.0, "90M", "com.example.looper:sync")
            val now = System.currentTimeMillis()
            // Three crashes at 50, 30 and 10 minutes ago all fall inside two hours, which gives
            // the "3x/2h" in the note.
            for (minutesAgo in listOf(50L, 30L, 10L)) {
                addDropBoxEntry(
                    "data_app_crash", now - minutesAgo * 60_000,
                    "Process: com.example.looper\nFlags: 0x0\n\njava.lang.IllegalStateException: boom\n\tat x.y(Z.java:1)\n",
                )
            }
        }
        // With a first-offence-stop policy, strike 1 is enough for the app to be suspended.
        StopRulesEngine.setPolicy(app, "com.example.looper", AppStrikePolicy.FIRST_OFFENCE_STOP)
        // A new service's first tick, screen off and over the drain level, falls in the startup
        // window, where the busiest app is named.
        val note = tick(snap(currentMa = -1500), settings(autoKill = true), screenOn = false)

        assertEquals("Startup Spike: com.example.looper", alertRow(Ids.ALERT_SPIKE_ID)!!.title)
        // The crash-loop rule runs last, so its note is the tick's note.
        assertEquals("Crash loop: looper (3x/2h, strike 1)", note)
        val loop = alertRow(Ids.ALERT_CRASH_LOOP_ID)!!
        assertEquals("Paused Crash-Looping App: looper", loop.title)
        assertEquals("com.example.looper", loop.packageName)
        // The cause is the first line after the blank line in the dropbox entry.
        assertTrue(loop.detail, loop.detail.endsWith("• Cause: java.lang.IllegalStateException: boom"))
        assertTrue("suspended" in phone!!.packageFlags("com.example.looper")!!)
    }
}
