package com.cyrizo.app.ui.media

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.cyrizo.app.core.cleaner.AutoCleanCadence
import com.cyrizo.app.core.cleaner.AutoCleanConfig
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.ui.screens.CyriZoTrashScreen
import com.cyrizo.app.ui.screens.CyriZoTrashTagStore
import com.cyrizo.app.ui.screens.DeepStorageMapAndCorpsesScreen
import com.cyrizo.app.ui.screens.MediaSqueezerScreen
import com.cyrizo.app.ui.screens.ScheduledAutoCleanScreen
import com.cyrizo.app.ui.screens.SmartPhotoCleanupScreen
import com.cyrizo.stubs.phone.PhoneStandIn
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbPairingClient
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Random
import java.util.concurrent.TimeUnit

/** Each media tool's job, run through its screen on files in the media stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaToolScreensTest {

    /**
     * Not a rule on its own: it only runs inside the chain below, after the other two have set up.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val tmp = TemporaryFolder()

    /**
     * Order matters: the folder is created first and removed last, and ComponentActivity must be
     * registered before the compose rule starts it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(MediaTestPhone.hostActivity).around(compose)

    private lateinit var phone: MediaTestPhone
    /**
     * Every string a screen passes to its callback, newest last; tests wait for it to become
     * non-empty before asserting on `last()`.
     */
    private val messages = mutableListOf<String>()
    /**
     * Fixed base time the photos are dated around, so their ages and sort order are the same on
     * every run.
     */
    private val t0 = 1_700_000_000_000L

    @Before
    fun setUp() {
        phone = MediaTestPhone(tmp.newFolder("sdcard"))
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /**
     * The WorkManager delegate is process-wide, so it is cleared here or a later test would get
     * this test's instance.
     */
    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /**
     * Polls the composed tree, up to 60 s, until some node shows the text; with substring, the
     * text may sit inside a longer label.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the system's trash / restore dialog with "Allow", as the phone's consent screen does. */
    private fun allowSystemRequest() {
        compose.waitUntil(60_000) { phone.media.requests.isNotEmpty() && shadowOf(compose.activity).lastIntentSenderRequest != null }
        val request = shadowOf(compose.activity).lastIntentSenderRequest
        // Approving before RESULT_OK is delivered means the screen's follow-up finds the files
        // already moved.
        phone.media.approve()
        compose.runOnUiThread { shadowOf(compose.activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null) }
        // Cleared so a second call in the same test waits for a fresh request.
        phone.media.requests.clear()
    }

    @Test
    fun smartPhotoFlagsBlurryAndBurstAndTrashesTheSelection() {
        // The sharp and burst photos are the same pattern one second apart; the soft one is 100 s
        // older and has no edges.
        phone.photo("DCIM/Camera/sharp.png", t0, luma = MediaTestPhone.SHARP)
        phone.photo("DCIM/Camera/burst.png", t0 + 1_000, luma = MediaTestPhone.SHARP)
        phone.photo("DCIM/Camera/soft.png", t0 - 100_000, luma = MediaTestPhone.SOFT)
        // Taken before the move so the tag can be looked up later under the same Uri.
        val softUri = phone.uriOf("soft.png")
        compose.setContent { SmartPhotoCleanupScreen({ messages += it }) }

        waitForText("Near-Duplicates (1)")
        compose.onNodeWithText("Burst Shots (2)").assertExists()
        // The bucket chips scroll sideways; the row is the one horizontal scroller.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Blurry (1)"))
        compose.onNodeWithText("Blurry (1)").performClick()
        compose.onNodeWithText("soft.png").assertExists()
        // Inside the Blurry bucket soft.png is the only row, so the first toggle is its checkbox.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Move 1 to Trash").performClick()
        allowSystemRequest()

        compose.waitUntil(60_000) { messages.isNotEmpty() }
        assertEquals("Moved 1 photo(s) to 30-day Trash", messages.last())
        // A trashed file stays in its folder as a ".trashed-" copy, so exactly one such copy means
        // only soft.png moved.
        assertEquals(1, phone.trashedCopies("DCIM/Camera").size)
        assertTrue(File(phone.root, "DCIM/Camera/sharp.png").exists())
        assertEquals("Smart Photo Cleanup", CyriZoTrashTagStore.lookup(phone.app, softUri))
    }

    @Test
    fun squeezerWritesASmallerCopyAndTrashesTheOriginal() {
        // Seeded noise compresses poorly, so the 1600×1600 JPEG is large and a squeezed copy can
        // be smaller; seed 7 keeps it repeatable.
        val rnd = Random(7)
        val big = phone.photo("Pictures/big.jpg", t0, size = 1600) { _, _ -> rnd.nextInt(256) }
        val originalBytes = big.length()
        val bigUri = phone.uriOf("big.jpg")
        compose.setContent { MediaSqueezerScreen({ messages += it }) }

        // The candidate's own row squeezes just this photo.
        waitForText("big.jpg")
        compose.onNodeWithText("Squeeze").performClick()
        allowSystemRequest()

        compose.waitUntil(60_000) { messages.isNotEmpty() }
        assertTrue(messages.last(), messages.last().startsWith("Squeezed 1 photo(s)"))
        val copy = File(phone.root, "Pictures/CyriZo_Squeezed/big_squeezed.jpg")
        // The copy must exist with at least one byte and still be smaller than the original.
        assertTrue(copy.length() in 1 until originalBytes)
        // The original path is empty because the file now lives as a trashed copy.
        assertFalse(big.exists())
        assertEquals(1, phone.trashedCopies("Pictures").size)
        assertEquals("Media Squeezer", CyriZoTrashTagStore.lookup(phone.app, bigUri))
    }

    @Test
    fun trashListsTaggedFilesRestoresOneAndEmptiesTheRest() {
        // Ages of 3, 2 and 1 s make kept.png the oldest and other.png the newest; all three are
        // marked trashed directly.
        listOf("kept.png" to 3L, "gone.png" to 2L, "other.png" to 1L).forEach { (name, age) ->
            phone.photo("DCIM/$name", t0 - age * 1000, luma = MediaTestPhone.SOFT)
            phone.app.contentResolver.update(phone.uriOf(name), ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }, null, null)
        }
        // Two CyriZo tools sent these; the third came from another app and stays out of the list.
        CyriZoTrashTagStore.tag(phone.app, phone.uriOf("other.png"), "Large Files")
        CyriZoTrashTagStore.tag(phone.app, phone.uriOf("gone.png"), "Duplicates")
        compose.setContent { CyriZoTrashScreen({ messages += it }) }

        waitForText("other.png")
        compose.onNodeWithText("gone.png").assertExists()
        compose.onNodeWithText("kept.png").assertDoesNotExist()
        compose.onNodeWithText("Duplicates").assertExists()
        // Only the two tagged rows show a countdown, and both were trashed just now, so each shows
        // the full 30 days.
        assertEquals(2, compose.onAllNodesWithText("30d left", substring = true).fetchSemanticsNodes().size)

        // Newest first: other.png's row comes first.
        compose.onAllNodesWithText("🔄 Restore")[0].performClick()
        allowSystemRequest()
        // After the approved restore the row goes and the file is back under its own name.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("other.png").fetchSemanticsNodes().isEmpty() }
        assertTrue(File(phone.root, "DCIM/other.png").exists())

        // Empty deletes only what the CyriZo list shows, so kept.png's trashed copy must survive.
        compose.onNodeWithContentDescription("Empty*").performClick()
        waitForText("No files in CyriZo trash.")
        // gone.png is deleted for good; kept.png, another app's, is still in the system trash.
        assertEquals(listOf("kept.png"), phone.trashedCopies("DCIM").map { it.substringAfter('-').substringAfter('-') })
    }

    @Test
    fun autoCleanSavesCadenceEnqueuesWorkerAndRunNowRecordsSummary() {
        phone.startWorkManager()
        // A cache file that Run Now is expected to delete.
        val junk = File(phone.app.cacheDir, "junk.tmp").apply { writeText("x") }
        compose.setContent { ScheduledAutoCleanScreen({ messages += it }) }

        compose.onNodeWithText("Monthly").performClick()
        // The first toggleable is the enable switch; turning it on saves the chosen Monthly
        // cadence.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitForIdle()
        val saved = AutoCleanConfig.load(phone.app)
        assertTrue(saved.enabled)
        assertEquals(AutoCleanCadence.MONTHLY, saved.cadence)
        val work = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("cyrizo_scheduled_autoclean").get()
        assertEquals(1, work.size)
        assertFalse(work[0].state.isFinished)
        // Monthly is scheduled as periodic work repeating every 30 days.
        assertEquals(TimeUnit.DAYS.toMillis(30), work[0].periodicityInfo!!.repeatIntervalMillis)

        compose.onNodeWithText("Run Now").performClick()
        compose.waitUntil(60_000) { messages.isNotEmpty() }
        // The same message must also appear on screen.
        waitForText(messages.last(), substring = true)
        assertTrue(messages.last(), messages.last().contains("reclaimed"))
        // The stored summary ends with the message shown for the run.
        assertTrue(AutoCleanConfig.load(phone.app).lastRunSummary.endsWith(messages.last()))
        assertFalse(junk.exists())
    }

    @Test
    fun deepCorpsesListsUninstalledPackagesFoldersAndDeletesOne() {
        // A separate phone for the engine, stopped in finally even when an assertion fails.
        val device = PhoneStandIn.start(tmp.newFolder("phone"))
        try {
            // The phone was paired once, as the pairing service does; the engine is not running yet.
            val key = AdbKey(PreferenceAdbKeyStore(MaxEngineManager.enginePrefs(phone.app)), "cyrizo")
            assertTrue(AdbPairingClient("127.0.0.1", device.pairingPort, device.pairingCode, key).start())
            MaxEngineManager.markPaired(phone.app)
            // 3 MiB in a data folder and 1 MiB in an obb folder, both under packages the phone
            // does not have.
            File(device.sdcard, "Android/data/com.gone.game/files/save.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3 shl 20))
            File(device.sdcard, "Android/obb/com.old.maps/main.obb").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1 shl 20))
            // 1 MiB under this app's own data folder: the Android/data total is 3 + 1 = 4 MB, yet
            // the corpse count is 2, because an installed package is not a corpse.
            File(device.sdcard, "Android/data/${phone.app.packageName}/cache.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1 shl 20))
            compose.setContent { DeepStorageMapAndCorpsesScreen({ messages += it }) }

            waitForText("Start Max Engine")
            compose.onNodeWithText("Start Max Engine").performClick()
            waitForText("com.old.maps")
            assertTrue(messages.first(), messages.first().startsWith("Max Engine is running"))
            compose.onNodeWithText("🩻 Deep Corpses & Bloat (2)").assertExists()
            compose.onNodeWithText("■ Android/data: 4 MB", substring = true).assertExists()

            // Largest first: the game's folder.
            compose.onAllNodesWithText("🔥 Eliminate")[0].performClick()
            // The count drops from 2 to 1 once the game's folder is purged.
            waitForText("🩻 Deep Corpses & Bloat (1)")
            assertEquals("Purged com.gone.game", messages.last())
            assertFalse(File(device.sdcard, "Android/data/com.gone.game").exists())
            // Only the eliminated package's folder goes; the app's own data folder stays.
            assertTrue(File(device.sdcard, "Android/data/${phone.app.packageName}").exists())
        } finally {
            device.stop()
        }
    }
}
