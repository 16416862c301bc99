/*
 * Checks the media rules beneath the screens: how SmartPhotoEngine buckets photos and picks
 * squeeze candidates from storage served by MediaTestPhone, how TrashedMediaItem counts days left
 * before purge, and how saving AutoCleanConfig schedules or cancels periodic work. Native graphics
 * mode lets the photo tests render and compress real pixels. Only the cadence test installs a
 * WorkManager, and tearDown clears that delegate after every test.
 */
package com.cyrizo.app.ui.media

import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyrizo.app.core.cleaner.AutoCleanCadence
import com.cyrizo.app.core.cleaner.AutoCleanConfig
import com.cyrizo.app.core.cleaner.SmartPhotoBucket
import com.cyrizo.app.core.cleaner.SmartPhotoEngine
import com.cyrizo.app.ui.screens.TrashedMediaItem
import kotlinx.coroutines.runBlocking
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/** The rules the media tools rest on: photo buckets, the squeeze floor, purge days, cadences. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaToolRulesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A fixed base time, so only the gaps between the photos' timestamps matter.
     */
    private val t0 = 1_700_000_000_000L

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    @Test
    fun photoBucketsFollowTheHeuristics() {
        val phone = MediaTestPhone(tmp.newFolder("sdcard"))
        // Every pixel has luma 128, giving a flat frame with no edges at all.
        phone.photo("DCIM/Camera/pocket.png", t0 - 60_000) { _, _ -> 128 }
        phone.photo("Pictures/soft.png", t0 - 30_000, luma = MediaTestPhone.SOFT)
        phone.photo("DCIM/Camera/sharp.png", t0, luma = MediaTestPhone.SHARP)
        // The same scene 10 s later: too far apart for a burst, still a near-duplicate.
        phone.photo("Pictures/copy.png", t0 + 10_000, luma = MediaTestPhone.SHARP)

        val found = runBlocking { SmartPhotoEngine.scanSmartPhotos(phone.app) }
        // Each bucket is reduced to pairs of name and accidental flag, in scan order.
        fun bucket(b: SmartPhotoBucket) = found.filter { it.bucket == b }.map { it.displayName to it.isLikelyAccidental }

        // A flat frame is blank, and blank keeps it out of blurry although it has no edges either.
        assertEquals(listOf("pocket.png" to true), bucket(SmartPhotoBucket.BLANK))
        assertEquals(listOf("soft.png" to false), bucket(SmartPhotoBucket.BLURRY))
        assertEquals(emptyList<Pair<String, Boolean>>(), bucket(SmartPhotoBucket.BURST))
        // Of a near-duplicate pair the copy outside DCIM is flagged, though it is the newer one.
        assertEquals(listOf("copy.png" to false), bucket(SmartPhotoBucket.NEAR_DUPLICATES))
    }

    @Test
    fun squeezeCandidatesStartAtTwoMegabytes() {
        val phone = MediaTestPhone(tmp.newFolder("sdcard"))
        File(phone.root, "Pictures").mkdirs()
        // Exactly 2 MiB, 2,097,152 bytes, is kept while one byte less is not, so the floor is
        // inclusive.
        File(phone.root, "Pictures/at_floor.jpg").writeBytes(ByteArray(2 * 1024 * 1024))
        File(phone.root, "Pictures/under_floor.jpg").writeBytes(ByteArray(2 * 1024 * 1024 - 1))

        val found = runBlocking { SmartPhotoEngine.findSqueezeCandidates(phone.app) }

        assertEquals(listOf("at_floor.jpg"), found.map { it.displayName })
    }

    @Test
    fun purgeDaysRoundUpAndStopAtZero() {
        val nowSec = System.currentTimeMillis() / 1000
        fun daysLeft(expiresSec: Long) =
            TrashedMediaItem(1, Uri.EMPTY, "a.jpg", "DCIM/", 1, "", "Duplicates", 0, expiresSec).daysUntilPurge

        // 30 days less a minute rounds up to 30, and one hour left rounds up to 1.
        assertEquals(30, daysLeft(nowSec + TimeUnit.DAYS.toSeconds(30) - 60))
        assertEquals(1, daysLeft(nowSec + 3600))
        // An expiry two days past gives 0, not a negative count.
        assertEquals(0, daysLeft(nowSec - TimeUnit.DAYS.toSeconds(2)))
    }

    @Test
    fun cadenceSetsTheWorkersIntervalAndDisablingCancelsIt() {
        val phone = MediaTestPhone(tmp.newFolder("sdcard"))
        phone.startWorkManager()
        val start = AutoCleanConfig.load(phone.app).copy(enabled = true, cadence = AutoCleanCadence.WEEKLY)
        // The auto-clean work is looked up by its unique name, so a single entry means it was
        // replaced rather than added again.
        fun work() = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("cyrizo_scheduled_autoclean").get()

        AutoCleanConfig.save(phone.app, start)
        // WEEKLY schedules a 7-day interval, 604,800,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(7), work().single().periodicityInfo!!.repeatIntervalMillis)
        // A new cadence replaces the scheduled interval instead of keeping the old one.
        AutoCleanConfig.save(phone.app, start.copy(cadence = AutoCleanCadence.DAILY))
        assertEquals(TimeUnit.DAYS.toMillis(1), work().single().periodicityInfo!!.repeatIntervalMillis)

        AutoCleanConfig.save(phone.app, start.copy(enabled = false))
        // Disabling cancels every work entry under that name.
        assertTrue(work().all { it.state == WorkInfo.State.CANCELLED })
    }
}
