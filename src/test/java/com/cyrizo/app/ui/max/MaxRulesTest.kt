/*
 * Checks three rules behind the Max tools against the paired test phone: top output becomes
 * XRayProcessRow values with a protection flag, the debloater lists only known bloat and system
 * carrier packages, and dropbox crash entries group per package with the newest one exported to
 * the cache. Each test calls phone.start() before reading, and seeds the phone before the load or
 * screen runs so the first read sees the data.
 */
package com.cyrizo.app.ui.max

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.ui.screens.MaxAppControlMode
import com.cyrizo.app.ui.screens.MaxAppControlScreen
import com.cyrizo.app.ui.screens.XRayProcessRow
import com.cyrizo.app.ui.screens.loadCrashSummaries
import com.cyrizo.app.ui.screens.loadTop
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Max tools rest on: which processes are locked, which packages count as bloat, how top and dropbox read. */
@RunWith(RobolectricTestRunner::class)
class MaxRulesTest {

    /**
     * Order 0 makes this the outer rule, so pairing and the ComponentActivity registration in
     * before() are done before the order 1 compose rule launches its host activity.
     */
    @get:Rule(order = 0) val phone = MaxTestPhone()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun topRowsParseAndCoreOrRootProcessesAreProtected() {
        phone.start()
        phone.install("com.example.notes", "Notes")
        with(phone.phone) {
            // At 42.5 %CPU this row must sort first, and its ARGS carry a ":sync" suffix and a
            // flag that have to be cut off to match the installed package and its label Notes.
            addProcess(812, "u0_a201", 42.5, "150M", "com.example.notes:sync --flag")
            // Each of these rows is a different case the test expects locked: a root kernel
            // thread, a com.android package, a vendor. name, a system-user daemon, a root-owned
            // package name and an app uid running a daemon name.
            addProcess(2, "root", 0.0, "0", "[kthreadd]")
            addProcess(700, "u0_a50", 1.0, "200M", "com.android.systemui")
            addProcess(701, "system", 2.0, "20M", "vendor.qti.hardware.perf")
            addProcess(702, "system", 5.0, "90M", "surfaceflinger")
            addProcess(703, "root", 0.1, "9M", "com.example.rootd")
            addProcess(704, "u0_a77", 0.2, "30M", "mediaserver")
        }
        val loading = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val rows = mutableStateOf(emptyList<XRayProcessRow>())
        // runBlocking supplies the CoroutineScope that loadTop takes, and results come back only
        // through the three state holders.
        runBlocking { loadTop(this, phone.app, loading, error, rows) }

        assertNull(error.value)
        val byName = rows.value.associateBy { it.rawName }
        // top sorts by %CPU; ARGS keep only the package, without ":sync" or flags.
        assertEquals(XRayProcessRow("812", "u0_a201", "42.5", "150M", "com.example.notes", "Notes", false), rows.value.first())
        // Exactly the six non-app rows must be locked, so com.example.notes, run by app user
        // u0_a201, stays unprotected, matching the false in the row above.
        val locked = byName.filterValues { it.isProtectedSystem }.keys
        assertEquals(
            setOf("[kthreadd]", "com.android.systemui", "vendor.qti.hardware.perf", "surfaceflinger", "com.example.rootd", "mediaserver"),
            locked,
        )
    }

    @Test
    fun debloaterListsKnownBloatAndSystemCarrierPackagesOnly() {
        phone.start()
        // Not a system app, yet listed: it counts as known bloat by package alone.
        phone.install("com.facebook.appmanager", "Meta App Manager")
        // System and carrier-named, and passed to the phone as disabled, so it is counted as
        // frozen.
        phone.install("com.vzw.extras", "VZW Extras", system = true, "disabled")
        // Carrier-named but not a system app, so it must not be listed.
        phone.install("com.tmobile.fanclub", "Fan Club")
        // A system app that is neither bloat nor carrier, so it is also left out.
        phone.install("com.android.settings", "Settings", system = true)
        compose.setContent { MaxAppControlScreen(MaxAppControlMode.DEBLOATER, {}) }

        compose.waitForText("Meta App Manager")
        compose.onNodeWithText("Preloaded Meta Manager (Safe to Freeze)").assertExists()
        compose.onNodeWithText("Carrier / Preload (Safe to Freeze)").assertExists()
        // The phone lists the carrier package disabled, so it offers Restore, not Freeze.
        compose.onNodeWithText("Restore").assertExists()
        // Two listed packages (Meta App Manager and VZW Extras), of which only the disabled one
        // counts as frozen.
        compose.onNodeWithText("2 APPS • 1 FROZEN").assertExists()
        assertTrue(compose.onAllNodesWithText("Fan Club").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Settings").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun dropboxCrashesGroupPerAppAndTheNewestEntryIsExported() {
        phone.start()
        val now = System.currentTimeMillis()
        // Entries are dated in minutes before now, so 300 lies outside the two-hour window and 40
        // and 20 inside it.
        fun crash(minAgo: Int, process: String) = phone.phone.addDropBoxEntry(
            "data_app_crash", now - minAgo * 60_000L, "Process: $process\n\njava.lang.RuntimeException: at $minAgo\n",
        )
        crash(300, "com.example.old")
        crash(40, "com.example.notes")
        // The ":remote" suffix is folded into com.example.notes, giving that package two crashes.
        crash(20, "com.example.notes:remote")
        // An ANR entry is not a crash, so com.example.anr must not appear in the summaries.
        phone.phone.addDropBoxEntry("system_app_anr", now - 5 * 60_000L, "Process: com.example.anr\n")

        val summaries = loadCrashSummaries(phone.app, WatchdogConfig.load(phone.app))

        assertEquals(listOf("com.example.notes", "com.example.old"), summaries.map { it.packageName })
        val (notes, old) = summaries
        assertEquals(2 to 2, notes.totalCrashes to notes.recent2hCrashes)
        // Crashes 40 and 20 minutes ago are 20 minutes apart, the only interval, so the average is
        // 20.
        assertEquals(20, notes.avgIntervalMinutes)
        assertEquals(1 to 0, old.totalCrashes to old.recent2hCrashes)
        // lastFileName names the file under cacheDir/crashes that holds the newest entry, here the
        // crash 20 minutes ago.
        val report = File(phone.app.cacheDir, "crashes/${notes.lastFileName}").readText()
        assertTrue(report, report.contains("java.lang.RuntimeException: at 20") && !report.contains("at 40"))
    }
}
