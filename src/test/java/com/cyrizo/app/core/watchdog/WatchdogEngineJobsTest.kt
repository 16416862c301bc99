package com.cyrizo.app.core.watchdog

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.stubs.phone.PhoneStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The watchdog's jobs that run phone commands through the Max Engine, on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
class WatchdogEngineJobsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: VitalsTimelineDb
    /**
     * Null until a test starts the engine, so tearDown only stops one that exists.
     */
    private var phone: PhoneStandIn? = null

    @Before
    fun setUp() {
        db = WatchdogTestBench.freshDb(app)
    }

    @After
    fun tearDown() {
        phone?.stop()
    }

    @Test
    fun crashLoopScanGroupsDropboxEntriesPerApp() {
        // Taken once before any entries are added, so every minutesAgo offset is measured from the
        // same instant.
        val now = System.currentTimeMillis()
        phone = WatchdogTestBench.startEngine(app).apply {
            // Each entry names its process on the "Process:" line and puts its cause after the
            // blank line, using a RuntimeException unless a cause is given.
            fun crash(pkg: String, minutesAgo: Long, cause: String = "java.lang.RuntimeException: x") =
                addDropBoxEntry("data_app_crash", now - minutesAgo * 60_000, "Process: $pkg\nPID: 1\n\n$cause\n")
            // Five crashes of one app, one in a second process and one older than two hours.
            for (m in listOf(300L, 100L, 60L, 40L)) crash("com.example.alpha", m)
            // The :remote process is expected to be counted under com.example.alpha. As the newest
            // crash, its "Caused by" line becomes the last reason.
            crash("com.example.alpha:remote", 20, "Caused by: java.io.IOException: disk")
            crash("com.example.beta", 5)
            crash("com.example.beta", 1)
            // The app's own package is expected to be absent because the scan passes
            // monitorOwnApps = false.
            crash("com.cyrizo.app", 3)
            // This app is left out of the default scan because it is added to the allowed culprits
            // below.
            crash("com.example.allowed", 2)
            // A system_app_crash entry is expected not to appear among the results.
            addDropBoxEntry("system_app_crash", now - 60_000, "Process: com.example.gamma\n")
        }
        WatchdogConfig.addAllowedCulprit(app, "com.example.allowed")

        val apps = CrashLoopDetector.scan(app, monitorOwnApps = false, fetchReasonForTop = 1)
        // Only alpha and beta remain, with alpha listed first.
        assertEquals(listOf("com.example.alpha", "com.example.beta"), apps.map { it.packageName })
        val alpha = apps[0]
        assertEquals(5, alpha.totalCrashes)
        // The crash 300 minutes ago is outside two hours, so 4 of the 5 crashes are recent.
        assertEquals(4, alpha.recent2hCrashes)
        // The last five crashes span 280 minutes over four gaps.
        assertEquals(70, alpha.avgIntervalMinutes)
        assertEquals("Caused by: java.io.IOException: disk", alpha.lastReason)
        // includeAllowed = true brings the allowed app back into the results.
        assertTrue(CrashLoopDetector.scan(app, false, includeAllowed = true, fetchReasonForTop = 0)
            .any { it.packageName == "com.example.allowed" })
    }

    @Test
    fun stopRulesFreezeAndRestoreThroughTheEngine() {
        phone = WatchdogTestBench.startEngine(app).apply { addPackage("com.example.hog", 10088) }
        assertTrue(StopRulesEngine.freezeApp("com.example.hog"))
        // Freezing sets both the stopped and the suspended flags.
        assertEquals(setOf("stopped", "suspended"), phone!!.packageFlags("com.example.hog"))

        // Exempting an app lifts its suspension and allows it as a culprit.
        StopRulesEngine.setPolicy(app, "com.example.hog", AppStrikePolicy.EXEMPT)
        // Exempting lifts only suspended, so stopped stays.
        assertEquals(setOf("stopped"), phone!!.packageFlags("com.example.hog"))
        assertTrue("com.example.hog" in WatchdogConfig.getAllowedCulprits(app))

        // A temporary network pause shows up as the nonet flag.
        assertTrue(StopRulesEngine.pauseAppNetworkTemporarily(app, "com.example.hog"))
        assertTrue("nonet" in phone!!.packageFlags("com.example.hog")!!)
        StopRulesEngine.restoreAllTemporarilyPausedNetworks(app)
        // Restoring clears nonet for every app paused this way.
        assertFalse("nonet" in phone!!.packageFlags("com.example.hog")!!)
    }

    @Test
    fun forensicHistoryJoinsUsageBatteryAndTimeline() {
        // Installs two packages with uids 10077 and 10078. Their labels come from the last name
        // segment, which gives "Maps" and "Idle".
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
        // Maps has two hours in the foreground; idle has five seconds.
        for ((pkg, fg) in listOf("com.example.maps" to 7_200_000L, "com.example.idle" to 5_000L)) {
            usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now).setLastTimeUsed(now - 60_000)
                .setTotalTimeInForeground(fg).build())
        }
        phone = WatchdogTestBench.startEngine(app).apply { setBatteryUse("u0_a77", 12.5); setBatteryUse("u0_a78", 0.02) }
        // One note names maps by package and the other by its "Maps" label. Together they give
        // heatOrAlertFlags of 2.
        db.recordSample(WatchdogTestBench.snap(tempC = 47f), note = "Urgent heat • Top app: com.example.maps (60% CPU)")
        db.recordSample(WatchdogTestBench.snap(), note = "Crash loop: Maps (3x/2h, strike 1)")

        val report = runBlocking { AppForensicHistoryEngine.load(app, AppHistoryRange.DAY) }
        // The report is expected to list maps alone, leaving out idle with its 5 s and 0.02 mAh.
        val maps = report.apps.single()
        assertEquals("Maps", maps.appName)
        assertEquals(7_200_000L, maps.screenOnMs)
        assertEquals(12.5, maps.powerMah!!, 0.001)
        assertEquals(2, maps.heatOrAlertFlags)
        assertEquals(now - 60_000, maps.lastUsedMs)
        assertTrue(report.hasPowerData)
    }
}
