/*
 * Drives each Max and Apps screen in Compose and checks both what it renders and what it changes:
 * package flags and settings on the phone, the undo log, cpufreq files, notifications and started
 * intents. Phone-side data is seeded before setContent so the first load sees it. Screen callbacks
 * append their user messages to messages, which later steps read with waitUntil or last(). Most
 * tests start the engine through MaxTestPhone, while the Max panel test starts it from the
 * screen's own button.
 */
package com.cyrizo.app.ui.max

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.cyrizo.app.core.apps.AppHygieneBucket
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxEngineState
import com.cyrizo.app.ui.screens.CpuThrottleInspectorScreen
import com.cyrizo.app.ui.screens.CrashForensicsScreen
import com.cyrizo.app.ui.screens.AppHygieneDetailScreen
import com.cyrizo.app.ui.screens.MaxAppControlMode
import com.cyrizo.app.ui.screens.MaxAppControlScreen
import com.cyrizo.app.ui.screens.MaxScreen
import com.cyrizo.app.ui.screens.MaxUndoLogStore
import com.cyrizo.app.ui.screens.ProcessXRayScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** Each Max and Apps tool through its own screen, with the phone stand-in answering the engine. */
@RunWith(RobolectricTestRunner::class)
class MaxToolScreensTest {

    @get:Rule(order = 0) val phone = MaxTestPhone()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val app get() = phone.app
    /**
     * JUnit builds a new test instance per method, so each test starts with an empty list.
     */
    private val messages = mutableListOf<String>()

    @Test
    fun appHygieneListsAppsByBucketFromPackageAndUsageData() {
        val now = System.currentTimeMillis()
        phone.install("com.example.notes", "Notes")
        phone.install("com.example.oldgame", "Old Game")
        phone.install("com.android.settings", "Settings", system = true)
        // Usage access is allowed for this app's uid, so the hygiene screen can read the usage
        // stats added below.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        // Only Notes gets a usage record; its 1,800,000 ms in the foreground is the 30 minutes
        // shown later as "Foreground 30 min".
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.example.notes").setFirstTimeStamp(now - 3_600_000)
                .setLastTimeStamp(now - 60_000).setLastTimeUsed(now - 600_000).setTotalTimeInForeground(1_800_000).build(),
        )

        compose.setContent { AppHygieneDetailScreen(AppHygieneBucket.NEVER_OPENED, { messages += it }) }

        // Only the app with no recorded use is in the bucket; system apps are never listed.
        compose.waitForText("Old Game")
        // Notes has recorded use, so it is absent from the NEVER_OPENED bucket.
        assertTrue(compose.onAllNodesWithText("Notes").fetchSemanticsNodes().isEmpty())
        // Switching to All Apps widens the list to include Notes, but still leaves out the system
        // Settings app.
        compose.onNodeWithText("All Apps").performClick()
        compose.waitForText("Notes")
        assertTrue(compose.onAllNodesWithText("Settings").fetchSemanticsNodes().isEmpty())

        // Inspecting an app offers the system uninstall for exactly that package.
        compose.onNodeWithText("Notes").performClick()
        compose.waitForText("Foreground 30 min")
        compose.onNodeWithText("Uninstall").performClick()
        // The Uninstall tap must have started this delete intent for exactly the Notes package.
        val delete = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:com.example.notes"), delete.data)
    }

    @Test
    fun maxPanelStartsTheEngineVerifiesTheShellAndSetsTheBootOptIn() {
        // Developer options are turned on before composing, so the panel reads them as enabled.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val tools = mutableListOf<String>()
        compose.setContent { MaxScreen(onToolClick = { tools += it }) }

        compose.onNodeWithText("Start Engine").performClick()
        compose.waitForText("Max Engine Operational")
        // The screen's text must agree with the engine's shared status flow.
        assertEquals(MaxEngineState.CONNECTED, MaxEngineManager.status.value.state)
        compose.onNodeWithText("Verify Shell").performClick()
        compose.waitForText("Verified: uid=")

        // The auto-start switch is what the boot receiver reads: on, a boot without the secure
        // settings grant posts the reconnect notice.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // The first toggleable node on the panel is the auto-start switch.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(MaxEngineManager.isAutoStartEnabled(app))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Running the main looper delivers the boot broadcast to its receiver before the
        // notification is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // 4201 is the id under which the test expects the reconnect notice.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4201))

        // The tool tile sits below the visible area and must be scrolled into view before it can
        // be clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("True Process X-Ray"))
        compose.onNodeWithText("True Process X-Ray").performClick()
        // The tool callback receives exactly the tile's title, once.
        assertEquals(listOf("True Process X-Ray"), tools)
    }

    @Test
    fun freezeThenRestoreAPackageThroughTheUndoLog() {
        phone.start()
        phone.install("com.example.notes", "Notes")
        // Keeping the mode in state lets the same screen recompose as the undo log without calling
        // setContent again.
        val mode = mutableStateOf(MaxAppControlMode.FREEZER)
        compose.setContent { MaxAppControlScreen(mode.value, { messages += it }) }

        compose.waitForText("Active User App")
        compose.onNodeWithText("Freeze").performClick()
        compose.waitForText("Frozen (Inert)")
        // Freezing leaves the package disabled on the phone and records it in the undo log.
        assertEquals(setOf("disabled"), phone.phone.packageFlags("com.example.notes"))
        assertEquals(setOf("com.example.notes"), MaxUndoLogStore.listLogged(app))

        mode.value = MaxAppControlMode.UNDO_LOG
        compose.waitForText("1-tap restore")
        compose.onNodeWithText("Restore").performClick()
        compose.waitForText("Nothing is frozen")
        // Restore clears the phone's flag and the log entry together.
        assertEquals(emptySet<String>(), phone.phone.packageFlags("com.example.notes"))
        assertEquals(emptySet<String>(), MaxUndoLogStore.listLogged(app))
        assertEquals("Restored Notes with all data intact.", messages.last())
    }

    @Test
    fun processXRayListsProcessesAndForceStopsOne() {
        phone.start()
        phone.install("com.example.notes", "Notes")
        // The ARGS suffix and flag must be cut so the row reads as com.example.notes.
        phone.phone.addProcess(812, "u0_a201", 42.0, "150M", "com.example.notes:sync --flag")
        phone.phone.addProcess(640, "system", 3.0, "300M", "system_server")
        compose.setContent { ProcessXRayScreen({ messages += it }) }

        compose.waitForText("com.example.notes • PID 812 • u0_a201")
        compose.onNodeWithText("42.0% CPU").assertExists()
        compose.onNodeWithText("Protected system process").assertExists()
        // onNodeWithText requires a single match, so the protected system_server row must offer no
        // Force Stop of its own.
        compose.onNodeWithText("Force Stop").performClick()

        // The reload after the stop lists what still runs: the protected process alone.
        compose.waitUntil(30_000) { messages.contains("Force-stopped Notes") }
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("system_server • PID 640 • system").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("PID 812", substring = true).fetchSemanticsNodes().isEmpty()
        }
        // The force stop shows up as the "stopped" flag on the phone's package.
        assertTrue("stopped" in phone.phone.packageFlags("com.example.notes")!!)
    }

    @Test
    fun cpuInspectorReadsCpufreqAndSwapLinesAndCapsTheCores() {
        phone.start()
        // cpufreq files are written under the phone's folder, where the screen reads them.
        val cpu = File(phone.phone.folder, "fs/sys/devices/system/cpu")
        // cpu0 is capped at 1,804,800 of 2,400,000 kHz, which shows as 1.80 / 2.40 GHz and 75%;
        // cpu1 is uncapped at 100%.
        for ((core, cur) in listOf("cpu0" to "1804800", "cpu1" to "2400000")) {
            File(cpu, "$core/cpufreq").apply { mkdirs() }.let {
                File(it, "scaling_max_freq").writeText("$cur\n")
                File(it, "cpuinfo_max_freq").writeText("2400000\n")
            }
        }
        // A restriction value of "1,1" makes the throttle tile read ACTIVE.
        phone.phone.putSetting("global", "restricted_device_performance", "1,1")
        compose.setContent { CpuThrottleInspectorScreen({ messages += it }) }

        compose.waitForText("CPU0: 1.80 GHz / 2.40 GHz (75%)")
        compose.onNodeWithText("CPU1: 2.40 GHz / 2.40 GHz (100%)").assertExists()
        compose.onNodeWithText("ACTIVE").assertExists()
        // The swap table is the phone's /proc/swaps, header line first.
        val swapHeader = File("/proc/swaps").readLines().first().substringBefore('\t').trim()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(swapHeader, substring = true))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Limit to 75%"))

        // 75% of cpu1's 2,400,000 kHz maximum is 1,800,000, which is written to scaling_max_freq
        // and shown as 1.80 GHz.
        compose.onNodeWithText("Limit to 75%").performClick()
        compose.waitForText("CPU1: 1.80 GHz / 2.40 GHz (75%)")
        assertEquals("1800000", File(cpu, "cpu1/cpufreq/scaling_max_freq").readText().trim())

        // The cap's shortcut clears the global restriction and the tile reads it again.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Try Remove Shortcut"))
        compose.onNodeWithText("Try Remove Shortcut").performClick()
        compose.waitUntil(30_000) { "Unlocked 70% CPU cap!" in messages }
        // The shortcut rewrites the setting to "0,0", and the tile then reloads as OFF.
        assertEquals("0,0", phone.phone.getSetting("global", "restricted_device_performance"))
        compose.waitForText("OFF")
    }

    @Test
    fun crashForensicsListsLoopsFromDropboxAndSharesAReport() {
        phone.start()
        phone.install("com.example.notes", "Notes")
        val now = System.currentTimeMillis()
        // Three crashes 50, 30 and 10 minutes ago all fall within two hours, which gives the
        // "3x/2h LOOP" badge.
        for (min in listOf(50, 30, 10)) {
            phone.phone.addDropBoxEntry(
                "data_app_crash", now - min * 60_000L,
                "Process: com.example.notes\nFlags: 0x0\n\njava.lang.IllegalStateException: boom $min\n",
            )
        }
        compose.setContent { CrashForensicsScreen({ messages += it }) }

        compose.waitForText("3x/2h LOOP")
        // The card shows the exception from the newest entry.
        compose.onNodeWithText("java.lang.IllegalStateException: boom 10").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Share Report"))
        compose.onNodeWithText("Share Report").performClick()

        assertEquals("Sharing latest report for Notes.", messages.last())
        // The share goes through a chooser, whose EXTRA_INTENT holds the real send intent and its
        // stream Uri.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading the Uri back through the content resolver proves the shared file is served and
        // holds only the newest report.
        val report = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(report, report.contains("boom 10"))
        assertFalse(report.contains("boom 50"))
    }
}
