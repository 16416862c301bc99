package com.cyrizo.app.core.watchdog

import android.app.Application
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyrizo.app.CyriZoApplication
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.stubs.phone.PhoneStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The watchdog's background jobs, each started the way Android starts it. */
@RunWith(RobolectricTestRunner::class)
class WatchdogJobsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: VitalsTimelineDb
    private var phone: PhoneStandIn? = null

    @Before
    fun setUp() {
        db = WatchdogTestBench.freshDb(app)
        WatchdogTestBench.battery(app, percent = 50, tempC = 46f)
    }

    @After
    fun tearDown() {
        phone?.stop()
    }

    private fun enableWatchdog() =
        WatchdogConfig.save(app, WatchdogConfig.load(app).copy(enabled = true, useFahrenheit = false))

    private var watchdogStarts = 0

    /** Watchdog starts seen so far (the started-service queue is read once). */
    private fun watchdogStarts(): Int {
        watchdogStarts += generateSequence { shadowOf(app).nextStartedService }
            .count { it.component == ComponentName(app, CyriZoWatchdogService::class.java) }
        return watchdogStarts
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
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
        Thread.setDefaultUncaughtExceptionHandler { _, t -> seen += t }
        try {
            (app as CyriZoApplication).onCreate()
            val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
            assertTrue(channels.containsAll(listOf(CyriZoWatchdogService.CHANNEL_ONGOING, CyriZoWatchdogService.CHANNEL_ALERT_URGENT,
                CyriZoWatchdogService.CHANNEL_ALERT_SILENT_VISUAL, CyriZoWatchdogService.CHANNEL_REMINDER_SOFT)))
            assertEquals(1, watchdogStarts())

            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, seen.single())
            assertTrue(AppLogger.recentEntries().any { it.message.startsWith("FATAL UNCAUGHT EXCEPTION") && "boom" in it.message })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun serviceGoesForegroundLogsTicksAndManagesAlerts() {
        enableWatchdog()
        val controller = Robolectric.buildService(CyriZoWatchdogService::class.java).create().startCommand(0, 1)
        assertEquals(CyriZoWatchdogService.ONGOING_NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)

        // The loop's first tick: a sample in the timeline, the status line refreshed, the heat alert raised.
        waitFor("first tick") { db.queryRange(TimelineRange.ALL).isNotEmpty() }
        val sample = db.queryRange(TimelineRange.ALL).single()
        assertEquals(50, sample.batteryPercent)
        assertTrue(sample.note!!.startsWith("Urgent heat: 46.0°C"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("heat alert") { nm.getNotification(CyriZoWatchdogService.ALERT_HEAT_ID) != null }
        controller.destroy()

        val ongoing = nm.getNotification(CyriZoWatchdogService.ONGOING_NOTIFICATION_ID)
        assertEquals("46.0°C • 50% • 0 mA", ongoing.extras.getCharSequence("android.text").toString())
        assertEquals(listOf(CyriZoWatchdogService.ALERT_HEAT_ID), CyriZoWatchdogService.getActiveAlerts(app).map { it.id })

        CyriZoWatchdogService.dismissAlert(app, CyriZoWatchdogService.ALERT_HEAT_ID)
        assertTrue(CyriZoWatchdogService.getActiveAlerts(app).isEmpty())
        assertEquals(null, nm.getNotification(CyriZoWatchdogService.ALERT_HEAT_ID))

        CyriZoWatchdogService.injectTestOverheat(app)
        CyriZoWatchdogService.injectTestSustainedDrain(app)
        CyriZoWatchdogService.injectTestChargeGuardrail(app)
        assertEquals(1, CyriZoWatchdogService.injectTestThreeStrikeLoop(app))
        assertEquals(setOf(4101, 4102, 4103, 4107), CyriZoWatchdogService.getActiveAlerts(app).map { it.id }.toSet())
        CyriZoWatchdogService.dismissAllAlerts(app)
        assertTrue(CyriZoWatchdogService.getActiveAlerts(app).isEmpty())
        assertNotNull(nm.getNotification(CyriZoWatchdogService.ONGOING_NOTIFICATION_ID))
    }

    @Test
    fun bootBroadcastSchedulesHeartbeatWhoseRunLogsAndRestartsWatchdog() {
        enableWatchdog()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(watchdogStarts() >= 1)

        // The heartbeat is unique periodic work; its first run is due at once.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cyrizo_watchdog_heartbeat").get()
        assertEquals(1, infos.size)
        waitFor("heartbeat run") { db.queryRange(TimelineRange.ALL).isNotEmpty() }
        assertEquals(null, db.queryRange(TimelineRange.ALL).single().note)
        waitFor("heartbeat restart") { watchdogStarts() >= 2 }
        WatchdogHeartbeatWorker.schedule(app)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("cyrizo_watchdog_heartbeat").get()
            .count { it.state != WorkInfo.State.CANCELLED })
    }

    @Test
    fun crashLoopScanGroupsDropboxEntriesPerApp() {
        val now = System.currentTimeMillis()
        phone = WatchdogTestBench.startEngine(app).apply {
            fun crash(pkg: String, minutesAgo: Long, cause: String = "java.lang.RuntimeException: x") =
                addDropBoxEntry("data_app_crash", now - minutesAgo * 60_000, "Process: $pkg\nPID: 1\n\n$cause\n")
            // Five crashes of one app, one in a second process and one older than two hours.
            for (m in listOf(300L, 100L, 60L, 40L)) crash("com.example.alpha", m)
            crash("com.example.alpha:remote", 20, "Caused by: java.io.IOException: disk")
            crash("com.example.beta", 5)
            crash("com.example.beta", 1)
            crash("com.cyrizo.app", 3)
            crash("com.example.allowed", 2)
            addDropBoxEntry("system_app_crash", now - 60_000, "Process: com.example.gamma\n")
        }
        WatchdogConfig.addAllowedCulprit(app, "com.example.allowed")

        val apps = CrashLoopDetector.scan(app, monitorOwnApps = false, fetchReasonForTop = 1)
        assertEquals(listOf("com.example.alpha", "com.example.beta"), apps.map { it.packageName })
        val alpha = apps[0]
        assertEquals(5, alpha.totalCrashes)
        assertEquals(4, alpha.recent2hCrashes)
        // The last five crashes span 280 minutes over four gaps.
        assertEquals(70, alpha.avgIntervalMinutes)
        assertEquals("Caused by: java.io.IOException: disk", alpha.lastReason)
        assertEquals(null, apps[1].lastReason)
        assertTrue(CrashLoopDetector.scan(app, false, includeAllowed = true, fetchReasonForTop = 0)
            .any { it.packageName == "com.example.allowed" })
    }

    @Test
    fun stopRulesFreezeAndRestoreThroughTheEngine() {
        phone = WatchdogTestBench.startEngine(app).apply { addPackage("com.example.hog", 10088) }
        assertTrue(StopRulesEngine.freezeApp("com.example.hog"))
        assertEquals(setOf("stopped", "suspended"), phone!!.packageFlags("com.example.hog"))

        // Exempting an app lifts its suspension and allows it as a culprit.
        StopRulesEngine.setPolicy(app, "com.example.hog", AppStrikePolicy.EXEMPT)
        assertEquals(setOf("stopped"), phone!!.packageFlags("com.example.hog"))
        assertTrue("com.example.hog" in WatchdogConfig.getAllowedCulprits(app))

        assertTrue(StopRulesEngine.pauseAppNetworkTemporarily(app, "com.example.hog"))
        assertTrue("nonet" in phone!!.packageFlags("com.example.hog")!!)
        StopRulesEngine.restoreAllTemporarilyPausedNetworks(app)
        assertFalse("nonet" in phone!!.packageFlags("com.example.hog")!!)
    }

    @Test
    fun forensicHistoryJoinsUsageBatteryAndTimeline() {
        val pm = shadowOf(app.packageManager)
        for ((pkg, uid) in listOf("com.example.maps" to 10077, "com.example.idle" to 10078)) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg
                    this.uid = uid
                    nonLocalizedLabel = pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
                }
            })
        }
        val now = System.currentTimeMillis()
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        for ((pkg, fg) in listOf("com.example.maps" to 7_200_000L, "com.example.idle" to 5_000L)) {
            usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now).setLastTimeUsed(now - 60_000)
                .setTotalTimeInForeground(fg).build())
        }
        phone = WatchdogTestBench.startEngine(app).apply { setBatteryUse("u0_a77", 12.5); setBatteryUse("u0_a78", 0.02) }
        db.recordSample(WatchdogTestBench.snap(tempC = 47f), note = "Urgent heat • Top app: com.example.maps (60% CPU)")
        db.recordSample(WatchdogTestBench.snap(), note = "Crash loop: Maps (3x/2h, strike 1)")

        val report = runBlocking { AppForensicHistoryEngine.load(app, AppHistoryRange.DAY) }
        val maps = report.apps.single()
        assertEquals("Maps", maps.appName)
        assertEquals(7_200_000L, maps.screenOnMs)
        assertEquals(12.5, maps.powerMah!!, 0.001)
        assertEquals(2, maps.heatOrAlertFlags)
        assertEquals(now - 60_000, maps.lastUsedMs)
        assertTrue(report.hasPowerData)
        assertEquals(7_200_000L, report.totalScreenOnMs)
    }
}
