/*
 * Drives each Clean tool's screen in Compose over files laid out by CleanTestPhone, then checks
 * both the on-screen text and what happened on disk. The rule chain runs tmp, then the
 * host-activity rule, then the compose rule, so the folder exists and ComponentActivity is
 * registered before the activity launches. Screens send user messages through a callback that
 * appends to messages, which waitForMessage polls. Media-store trash requests are answered by
 * allowSystemRequest: it approves the provider's pending request, then delivers RESULT_OK to the
 * activity.
 */
package com.cyrizo.app.ui.clean

import android.Manifest
import android.app.Activity
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.os.storage.StorageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.cyrizo.app.core.cleaner.DeepCleanerEngine
import com.cyrizo.app.core.cleaner.StorageScanner
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.core.vitals.HealthVerdict
import com.cyrizo.app.stubs.DocumentTreeProviderStandIn
import com.cyrizo.app.ui.screens.BrowserHubScreen
import com.cyrizo.app.ui.screens.CleanScreen
import com.cyrizo.app.ui.screens.CorpseFinderScreen
import com.cyrizo.app.ui.screens.CyriZoTrashTagStore
import com.cyrizo.app.ui.screens.DuplicatesScreen
import com.cyrizo.app.ui.screens.ExclusionsScreen
import com.cyrizo.app.ui.screens.LargeFilesScreen
import com.cyrizo.app.ui.screens.QuickSwipeScreen
import com.cyrizo.app.ui.screens.SystemCleanerScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Each Clean tool's job, run through its screen on files in the stand-in media store and tree. */
@RunWith(RobolectricTestRunner::class)
class CleanToolScreensTest {

    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val tmp = TemporaryFolder()

    /**
     * outerRule(tmp) starts first and ends last, so the sdcard folder outlives the compose
     * activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(CleanTestPhone.hostActivity).around(compose)

    private lateinit var phone: CleanTestPhone
    private val messages = mutableListOf<String>()
    /**
     * 1,048,576 bytes. Labels such as 42 MB add up these units, for example 30 + 12.
     */
    private val mb = 1024L * 1024

    @Before
    fun setUp() {
        // A fresh phone for each test, rooted in this test's temporary folder, which also repoints
        // both providers.
        phone = CleanTestPhone(tmp.newFolder("sdcard"))
        // Granted before any screen is set, so every screen starts with video and image read
        // access.
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
    }

    /**
     * Polls for up to 20 seconds for at least one node. With substring, the text may be part of a
     * longer label.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches a whole message exactly as the screen sent it, not part of one.
     */
    private fun waitForMessage(text: String) = compose.waitUntil(20_000) { text in messages }

    /**
     * The single node that can scroll to an index, the screen's lazy list. It fails if there are
     * none or several.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    /**
     * True when no composed node has exactly this text, which also holds for a row scrolled out of
     * a lazy list.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Answers the system's trash dialog with "Allow", as the phone's consent screen does. */
    private fun allowSystemRequest() {
        // Both must hold before reading the request: the provider has a pending request and the
        // activity has launched an intent sender, otherwise request could still be null.
        compose.waitUntil(20_000) { phone.media.requests.isNotEmpty() && shadowOf(compose.activity).lastIntentSenderRequest != null }
        val request = shadowOf(compose.activity).lastIntentSenderRequest
        // Approved before the result is delivered, so the request is settled by the time the
        // screen reacts to RESULT_OK.
        phone.media.approve()
        compose.runOnUiThread { shadowOf(compose.activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null) }
    }

    @Test
    fun largeFilesListsTheBigOnesAndTrashesASelection() {
        phone.sized("Movies/big.mp4", 30 * mb)
        phone.sized("Download/huge.zip", 12 * mb)
        phone.sized("DCIM/small.jpg", 2 * mb)
        // Scanned before anything is trashed, to keep the first row's uri for the tag lookup at
        // the end.
        val bigUri = runBlocking { StorageScanner.scanLargeFiles(phone.app) }.first().uri
        compose.setContent { LargeFilesScreen({ messages += it }) }
        waitForText("huge.zip")
        // 30 MB + 12 MB = 42 MB. The 2 MB file is neither listed nor counted.
        compose.onNodeWithText("2 LARGE FILE(S) • 42 MB").assertExists()
        assertTrue(gone("small.jpg"))
        // Rows run largest first, so the first checkbox is big.mp4's.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Move 1 to Trash", substring = true).performClick()
        allowSystemRequest()
        waitForMessage("Moved selected files to Trash")
        compose.waitUntil(20_000) { gone("big.mp4") }
        // The trashed file stays in Movies under a .trashed- name rather than being deleted.
        assertEquals(1, phone.trashed("Movies").size)
        assertTrue(File(phone.root, "Download/huge.zip").exists())
        // The trash entry records the name of the tool that sent it there.
        assertEquals("Large Files", CyriZoTrashTagStore.lookup(phone.app, bigUri))
    }

    @Test
    fun duplicatesGroupsEqualFilesByHashAndKeepsTheOldest() {
        // The bytes repeat 0..250. Reversed, they keep the same 100,000-byte size but change the
        // content, so b.jpg matches a.jpg by size only, not by hash.
        val content = ByteArray(100_000) { (it % 251).toByte() }
        phone.bytes("DCIM/a.jpg", content, 1_000_000_000_000L)
        // The copy is dated later than a.jpg, so a.jpg is the original kept and the Download copy
        // is the one trashed.
        phone.bytes("Download/a copy.jpg", content, 1_600_000_000_000L)
        phone.bytes("DCIM/b.jpg", content.reversedArray())
        compose.setContent { DuplicatesScreen({ messages += it }) }
        waitForText("1 duplicate group(s)")
        compose.onNodeWithText("DCIM/ • Original (oldest)").assertExists()
        compose.onNodeWithText("Trash 1 Duplicate Copies").performClick()
        allowSystemRequest()
        waitForMessage("Duplicate copies moved to Trash — originals kept safe")
        assertEquals(1, phone.trashed("Download").size)
        assertTrue(File(phone.root, "DCIM/a.jpg").exists() && File(phone.root, "DCIM/b.jpg").exists())
    }

    @Test
    fun browserHubListsInstalledBrowsersWithTheirStorage() {
        // Two browser packages are installed, and only the first gets storage stats.
        for ((pkg, label) in listOf("com.android.chrome" to "Chrome", "org.mozilla.firefox" to "Firefox")) {
            shadowOf(phone.app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        // StorageStats has no public setters, so its fields are filled by reflection.
        val stats = ReflectionHelpers.callConstructor(StorageStats::class.java)
        ReflectionHelpers.setField(stats, "codeBytes", 50 * mb)
        ReflectionHelpers.setField(stats, "dataBytes", 200 * mb)
        ReflectionHelpers.setField(stats, "cacheBytes", 100 * mb)
        shadowOf(phone.app.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(StorageManager.UUID_DEFAULT, "com.android.chrome", Process.myUserHandle(), stats)
        compose.setContent { BrowserHubScreen() }
        waitForText("Chrome")
        compose.onNodeWithText("App 50 MB • Data 200 MB • Cache 100 MB").assertExists()
        // 50 + 200 + 100 = 350 MB, shown as the browser's total.
        compose.onNodeWithText("350 MB").assertExists()
        compose.onNodeWithText("Firefox").assertExists()
        // A browser that is not installed gets no row.
        assertTrue(gone("Brave Browser"))
    }

    @Test
    fun anExclusionHidesAPathFromAScan() {
        phone.sized("DCIM/Camera/clip.mp4", 20 * mb)
        phone.sized("Movies/film.mp4", 20 * mb)
        compose.setContent { ExclusionsScreen() }
        compose.onNodeWithText("No exclusions yet").assertExists()
        // The surrounding spaces are typed on purpose. The entry then reads just camera, so it is
        // trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  camera ")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("camera").assertExists()
        // clip.mp4 sits under DCIM/Camera, so the lowercase entry matched that path regardless of
        // case.
        assertEquals(listOf("film.mp4"), runBlocking { StorageScanner.scanLargeFiles(phone.app) }.map { it.displayName })
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("No exclusions yet").assertExists()
        // Once the exclusion is removed, both 20 MB files return.
        assertEquals(2, runBlocking { StorageScanner.scanLargeFiles(phone.app) }.size)
    }

    @Test
    fun systemCleanerFindsJunkCleansWithAQuarantineCopyAndUndoes() {
        // Bytes 0..999 wrap into non-zero content, so the restored file can be compared byte for
        // byte.
        val apk = ByteArray(1000) { it.toByte() }
        phone.bytes("Download/old.apk", apk)
        phone.bytes("Download/Telegram/cache.tmp", ByteArray(500))
        phone.bytes("Download/debug.log", ByteArray(100))
        phone.bytes("Download/notes.pdf", ByteArray(100))
        // An empty folder, counted as junk alongside the apk and the tmp file.
        phone.dir("Download/Empty")
        // The cleaner is handed Download's document tree to work in.
        DeepCleanerEngine.saveTreeUri(phone.app, DocumentTreeProviderStandIn.treeUri("Download"))
        compose.setContent { SystemCleanerScreen({ messages += it }) }
        // Log files are a REVIEW filter, off until switched on, so three of the four are junk.
        waitForText("Clean 3 Item(s) Safely")
        // Each row is scrolled into composition, which fails if no such row exists. The header
        // counts 1,000 + 500 bytes as 1 KB.
        for (name in listOf("3 ITEM(S) • 1 KB", "Empty", "old.apk", "cache.tmp")) list().performScrollToNode(hasText(name))
        compose.onNodeWithText("Clean 3 Item(s) Safely").performClick()
        waitForMessage("Cleaned 3 item(s) — tap Undo to restore files")
        val download = File(phone.root, "Download")
        // Only the three junk items are gone. Telegram stays because only its cache.tmp was taken.
        assertEquals(setOf("debug.log", "notes.pdf", "Telegram"), download.list()!!.toSet())
        // Two quarantine copies, one for each file; the empty folder leaves none.
        assertEquals(2, File(phone.app.filesDir, "cyrizo_trash").list()!!.size)
        // Undo counts the two quarantined files, not the three cleaned items.
        list().performScrollToNode(hasText("Undo (2)"))
        compose.onNodeWithText("Undo (2)").performClick()
        waitForMessage("Restored 2 file(s) from CyriZo Trash")
        assertTrue(File(download, "old.apk").readBytes().contentEquals(apk))
        // Each file goes back to the folder it was found in.
        assertTrue(File(download, "Telegram/cache.tmp").exists())
    }

    @Test
    fun corpseFinderFlagsAnUninstalledPackageFolderAndRemovesIt() {
        // com.kept.app is installed, so its folder is not a corpse.
        shadowOf(phone.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.kept.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.kept.app" }
        })
        phone.bytes("com.gone.app/cache/data.bin", ByteArray(2000))
        // Also not installed, yet not among the selected corpses: only one folder is removed and
        // this file survives.
        phone.bytes("com.old.game/progress.zip", ByteArray(10))
        phone.dir("com.kept.app/files")
        compose.setContent { CorpseFinderScreen({ messages += it }) }
        // The folder picker is the host's: answer it with the whole volume.
        compose.onNodeWithText("Choose Folder").performClick()
        // Answered on the UI thread with the very intent the screen started, so the result reaches
        // the screen's launcher.
        compose.runOnUiThread {
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentTreeProviderStandIn.treeUri()))
        }
        waitForText("com.gone.app")
        compose.onNodeWithText("KEEPER").assertExists()
        // An installed package's folder is not listed at all.
        assertTrue(gone("com.kept.app"))
        compose.onNodeWithText("Remove 1 Selected Corpse(s)").performClick()
        waitForMessage("Removed 1 corpse folder(s)")
        assertFalse(File(phone.root, "com.gone.app").exists())
        assertTrue(File(phone.root, "com.old.game/progress.zip").exists())
    }

    @Test
    fun quickSwipeKeepsAndTrashesCardsAndCommitsTheQueue() {
        // Sizes 5, 4 and 3 MB. The deck opens on a.mp4 as card 1 of 3.
        phone.sized("Movies/a.mp4", 5 * mb)
        phone.sized("Movies/b.mp4", 4 * mb)
        phone.sized("Movies/c.mp4", 3 * mb)
        compose.setContent { QuickSwipeScreen({ messages += it }) }
        waitForText("1 of 3")
        compose.onNodeWithText("a.mp4").assertExists()
        // Trash a, trash b, undo b, keep b, trash c. That leaves a and c queued: 5 + 3 = 8 MB.
        compose.onNodeWithText("Trash").performClick()
        compose.onNodeWithText("Trash").performClick()
        compose.onNodeWithText("Undo").performClick()
        compose.onNodeWithText("Keep").performClick()
        compose.onNodeWithText("Trash").performClick()
        compose.onNodeWithText("Deck Complete").assertExists()
        compose.onNodeWithText("Move 2 Queued to 30-Day Trash (8 MB)").performClick()
        allowSystemRequest()
        waitForMessage("Moved 2 file(s) to Trash.")
        val movies = File(phone.root, "Movies").list()!!.toList()
        // b.mp4 was kept and is still under its own name.
        assertTrue(movies.contains("b.mp4"))
        assertEquals(2, phone.trashed("Movies").size)
    }

    @Test
    fun cleanTabShowsStorageUseAndSendsRoutedToolNames() {
        val gb = 1024L * mb
        // Storage is 96 of 128 GB, which gives 75% used and 32.0 GB free.
        val vitals = DeviceVitalsSnapshot(80, false, 30f, 4f, -300, 1.2f, 0, "None", 3 * gb, 8 * gb,
            96 * gb, 128 * gb, 40, HealthVerdict(HealthSeverity.NOMINAL, "Healthy", ""))
        val tapped = mutableListOf<String>()
        compose.setContent { CleanScreen(vitals, { tapped += it }) }
        compose.onNodeWithText("75% used").assertExists()
        compose.onNodeWithText("96.0 GB of 128.0 GB • 32.0 GB free").assertExists()
        // Each tile passes its name to the callback, in the order it was tapped.
        for (tool in listOf("Large Files", "Duplicates", "Quick-Swipe")) compose.onNodeWithText(tool).performClick()
        assertEquals(listOf("Large Files", "Duplicates", "Quick-Swipe"), tapped)
    }
}
