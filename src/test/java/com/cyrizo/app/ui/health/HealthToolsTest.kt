/*
 * Opens MainActivity, accepts the disclosures through openApp, and reaches each Health tool by
 * scrolling the tab's deck and clicking its row. It then checks what the tool shows and the state
 * it leaves behind: the watchdog config and service calls, timeline rows filtered by range, the
 * battery wear summary, and the app history table with its export. Before each test, setUp clears
 * the timeline helper's singleton and FileProvider's cache and sets the PRO tier, so every test
 * starts from the same state.
 */
package com.cyrizo.app.ui.health

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.MainActivity
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.core.watchdog.CyriZoWatchdogService
import com.cyrizo.app.core.watchdog.VitalsTimelineDb
import com.cyrizo.app.core.watchdog.WatchdogConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** Each Health tool opened from the Health tab's deck, as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
class HealthToolsTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same object as app, typed as Context for the shared helpers.
     */
    private val ctx: Context = app

    @Before
    fun setUp() {
        // Clears the helper's singleton so VitalsTimelineDb.get opens against this test's data
        // folder.
        forgetTimelineDb()
        // FileProvider keeps its roots per authority for the whole process, while each Robolectric
        // test gets a new data folder: start every test with no roots remembered.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Set in setUp, so the tier is in place before any test calls openApp.
        TierManager.setTier(ctx, CyriZoTier.PRO)
    }

    @Test
    fun watchdogSwitchSavesAndStartsThenStopsTheService() {
        setBattery(ctx, pct = 70, tempC = 30f, charging = false)
        rule.openApp()
        rule.scrollAndClick("Overheat & Idle Drain Watchdog")

        // The first toggle on the watchdog screen is its enable switch, which starts off.
        val enabled = rule.onAllNodes(isToggleable()).onFirst()
        enabled.assertIsOff()
        enabled.performClick()
        rule.waitForIdle()
        assertTrue(WatchdogConfig.load(ctx).enabled)
        // Turning it on both saves the config and starts CyriZoWatchdogService.
        assertEquals(CyriZoWatchdogService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        enabled.performClick()
        rule.waitForIdle()
        assertFalse(WatchdogConfig.load(ctx).enabled)
        // Turning it off saves the config and stops the same service.
        assertEquals(CyriZoWatchdogService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun timelineShowsTheRecordedRowsOfTheChosenRange() {
        setBattery(ctx, pct = 70, tempC = 30f, charging = false)
        val db = VitalsTimelineDb.get(ctx)
        db.recordSample(DeviceVitalsReader.readSnapshot(ctx), "Fresh check")
        db.recordSample(DeviceVitalsReader.readSnapshot(ctx), "Three days old")
        // Both samples are first stamped now. The SQL then moves the second back three days, so
        // the default range holds one sample and 7 Days holds both.
        db.writableDatabase.execSQL(
            "UPDATE vitals_log SET ts = ? WHERE note = ?",
            arrayOf<Any>(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000, "Three days old"),
        )
        rule.openApp()
        rule.scrollAndClick("Health Timeline")

        // The default range shows only the fresh sample.
        rule.onNodeWithText("1 samples logged").assertExists()
        rule.scrollTo("Fresh check")
        rule.onNodeWithText("Three days old").assertDoesNotExist()
        rule.scrollAndClick("7 Days")
        rule.onNodeWithText("2 samples logged").assertExists()
        rule.scrollTo("Three days old")
    }

    @Test
    fun batteryWearShowsTheWeeksChargeSummary() {
        // Two checks this week plugged in at 100% and 41°C: both full-plugged and hot.
        setBattery(ctx, pct = 100, tempC = 41f, charging = true, currentMa = 1500)
        // Each sample reads 100% charging at 41°C. 41 × 9/5 + 32 = 105.8°F, above the 102°F mark.
        repeat(2) { VitalsTimelineDb.get(ctx).recordSample(DeviceVitalsReader.readSnapshot(ctx)) }
        rule.openApp()
        rule.scrollAndClick("Battery Wear & Charge Health")

        rule.onNodeWithText("CHARGE SPEED").assertExists()
        rule.scrollTo("Charging Habits — Needs Attention")
        rule.onNodeWithText("during 2 logged checks this week", substring = true).assertExists()
        rule.onNodeWithText("above 102°F during 2 checks (peak 105.8°F)", substring = true).assertExists()
    }

    @Test
    fun appHistorySortsByUseAndExportsTheSortedTable() {
        setBattery(ctx, pct = 70, tempC = 30f, charging = false)
        val now = System.currentTimeMillis()
        // Alpha gets one hour of foreground time and Beta two, with uids 10,100 and 10,101.
        listOf("com.example.alpha" to 3_600_000L, "com.example.beta" to 7_200_000L).forEachIndexed { i, (pkg, fg) ->
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg
                    uid = 10_100 + i
                    nonLocalizedLabel = if (i == 0) "Alpha" else "Beta"
                }
            })
            // Each app's stats cover a window from an hour ago to a minute ago, under
            // INTERVAL_BEST.
            shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 3_600_000)
                    .setLastTimeStamp(now - 60_000).setLastTimeUsed(now - 60_000).setTotalTimeInForeground(fg).build(),
            )
        }
        // Usage Access is the user's to grant; here it was refused.
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_IGNORED)
        rule.openApp()
        rule.scrollAndClick("App Forensic History")
        // The report loads off the main thread; its rows appear once it is in.
        rule.waitUntil(10_000) { runCatching { rule.scrollTo("Foreground: 2h 0m • Background/service: 0s") }.isSuccess }
        // The refused access is still reported next to the rows shown.
        rule.scrollTo("Usage Access is off")

        // Export hands on the table in the chosen order, Most Used: two hours ahead of one.
        rule.scrollAndClick("Export Report")
        // Export starts a chooser that wraps the send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // Beta must be found and come before Alpha. A missing Beta gives -1, which falls outside
        // the range and fails.
        assertTrue(text, text.indexOf("Beta (com.example.beta)") in 0 until text.indexOf("Alpha (com.example.alpha)"))
        // A file is attached as well as the text.
        assertNotNull(send.extras?.get(Intent.EXTRA_STREAM))
    }
}
