/*
 * Starts the watchdog's background pieces the way Android would: the application's onCreate, the
 * foreground service's lifecycle, and a boot broadcast that schedules a WorkManager heartbeat. It
 * then checks their effects on notification channels, service starts, timeline samples, posted
 * notifications and stored alerts. setUp resets the timeline and plants a sticky battery broadcast
 * at 50% and 46 °C, which the tests expect to raise the heat alert. Ticks and work run on other
 * threads, so waitFor polls while idling the main looper.
 */
package com.cyrizo.app.core.watchdog

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.cyrizo.app.CyriZoApplication
import com.cyrizo.app.core.logging.AppLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watchdog's background jobs, each started the way Android starts it. */
@RunWith(RobolectricTestRunner::class)
class WatchdogJobsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: VitalsTimelineDb
    /**
     * A running total, because reading the shadow's started-service queue consumes its entries.
     */
    private var watchdogStarts = 0

    @Before
    fun setUp() {
        db = WatchdogTestBench.freshDb(app)
        WatchdogTestBench.battery(app, percent = 50, tempC = 46f)
    }

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /**
     * Celsius is forced because the assertions compare °C text.
     */
    private fun enableWatchdog() =
        WatchdogConfig.save(app, WatchdogConfig.load(app).copy(enabled = true, useFahrenheit = false))

    /** Watchdog starts seen so far (the started-service queue is read once). */
    private fun watchdogStarts(): Int {
        // Drains the queue until nextStartedService returns null, counting only intents aimed at
        // the watchdog service.
        watchdogStarts += generateSequence { shadowOf(app).nextStartedService }
            .count { it.component == ComponentName(app, CyriZoWatchdogService::class.java) }
        return watchdogStarts
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Gives up after 20 seconds. Each pass idles the main looper so posted work runs, then
        // sleeps 50 ms for background threads.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun processStartCreatesChannelsStartsEnabledWatchdogAndChainsCrashHandler() {
        enableWatchdog()
        val seen = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // This handler is installed before onCreate, so the app's handler must pass exceptions on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> seen += t }
        try {
            (app as CyriZoApplication).onCreate()
            val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
            assertEquals(4, channels.count { it.id.startsWith("cyrizo_watchdog_") })
            assertEquals(1, watchdogStarts())

            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            // The same throwable reaching the earlier handler proves the chain, and the log entry
            // proves it was recorded first.
            assertSame(boom, seen.single())
            assertTrue(AppLogger.recentEntries().any { it.message.startsWith("FATAL UNCAUGHT EXCEPTION") && "boom" in it.message })
        } finally {
            // Restored in finally so a failed assertion cannot leave the test handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun serviceGoesForegroundLogsTicksAndManagesAlerts() {
        enableWatchdog()
        val controller = Robolectric.buildService(CyriZoWatchdogService::class.java).create().startCommand(0, 1)
        // The service must call startForeground with the ongoing notification's id.
        assertEquals(CyriZoWatchdogService.ONGOING_NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)

        // The loop's first tick: a sample in the timeline, the status line refreshed, the heat alert raised.
        waitFor("first tick") { db.queryRange(TimelineRange.ALL).isNotEmpty() }
        val sample = db.queryRange(TimelineRange.ALL).single()
        assertEquals(50, sample.batteryPercent)
        // The note's 46.0°C comes from the sticky battery broadcast planted in setUp.
        assertTrue(sample.note!!.startsWith("Urgent heat: 46.0°C"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("heat alert and status refresh") {
            nm.getNotification(CyriZoWatchdogService.ALERT_HEAT_ID) != null &&
                nm.getNotification(CyriZoWatchdogService.ONGOING_NOTIFICATION_ID) != null
        }
        val ongoing = nm.getNotification(CyriZoWatchdogService.ONGOING_NOTIFICATION_ID)
        // 350 mA is the magnitude of the default −350,000 µA current that battery() sets.
        assertEquals("46.0°C • 50% • 350 mA", ongoing.extras.getCharSequence("android.text").toString())
        // The service is destroyed before the alert checks, so they show that stored alerts
        // outlive it.
        controller.destroy()

        assertEquals(listOf(CyriZoWatchdogService.ALERT_HEAT_ID), CyriZoWatchdogService.getActiveAlerts(app).map { it.id })

        CyriZoWatchdogService.dismissAlert(app, CyriZoWatchdogService.ALERT_HEAT_ID)
        assertTrue(CyriZoWatchdogService.getActiveAlerts(app).isEmpty())
        // Dismissing also cancels the posted notification, not only the stored row.
        assertEquals(null, nm.getNotification(CyriZoWatchdogService.ALERT_HEAT_ID))

        CyriZoWatchdogService.injectTestOverheat(app)
        CyriZoWatchdogService.injectTestSustainedDrain(app)
        CyriZoWatchdogService.injectTestChargeGuardrail(app)
        // The three-strike injection reports 1.
        assertEquals(1, CyriZoWatchdogService.injectTestThreeStrikeLoop(app))
        // The four injections leave exactly these four alert ids active.
        assertEquals(setOf(4101, 4102, 4103, 4107), CyriZoWatchdogService.getActiveAlerts(app).map { it.id }.toSet())
        CyriZoWatchdogService.dismissAllAlerts(app)
        assertTrue(CyriZoWatchdogService.getActiveAlerts(app).isEmpty())
    }

    @Test
    fun bootBroadcastSchedulesHeartbeatWhoseRunLogsAndRestartsWatchdog() {
        // Robolectric starts no content provider: WorkManager gets here what its startup provider gives it on a phone.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        enableWatchdog()
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(watchdogStarts() >= 1)

        // The heartbeat is unique periodic work; its first run is due at once.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cyrizo_watchdog_heartbeat").get()
        assertEquals(1, infos.size)
        waitFor("heartbeat run") { db.queryRange(TimelineRange.ALL).isNotEmpty() }
        // The heartbeat's own sample carries no note.
        assertEquals(null, db.queryRange(TimelineRange.ALL).single().note)
        // A second watchdog start shows that the heartbeat run restarts the service.
        waitFor("heartbeat restart") { watchdogStarts() >= 2 }
        // Scheduling again under the unique name must still leave only one non-cancelled work
        // entry.
        WatchdogHeartbeatWorker.schedule(app)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("cyrizo_watchdog_heartbeat").get()
            .count { it.state != WorkInfo.State.CANCELLED })
    }
}
