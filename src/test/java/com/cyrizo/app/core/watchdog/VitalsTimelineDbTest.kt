/*
 * Each test gets an empty VitalsTimelineDb from WatchdogTestBench. sampleAt records a snapshot and
 * then backdates only that newest row. The tests then check that queryRange,
 * getChargeHealthSummary and buildRecentChargeSessionDetail read these rows by their ages.
 */
package com.cyrizo.app.core.watchdog

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.core.watchdog.WatchdogTestBench.ageSamples
import com.cyrizo.app.core.watchdog.WatchdogTestBench.snap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The timeline's range queries, charge-health figures and charging-session text. */
@RunWith(RobolectricTestRunner::class)
class VitalsTimelineDbTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: VitalsTimelineDb
    private val hour = 3_600_000L

    @Before
    fun setUp() {
        db = WatchdogTestBench.freshDb(app)
    }

    /** Records [s] and then moves it [hoursAgo] into the past. */
    private fun sampleAt(hoursAgo: Long, s: com.cyrizo.app.core.vitals.DeviceVitalsSnapshot, note: String? = null) {
        db.recordSample(s, note)
        // The WHERE clause selects only the row just inserted, so earlier samples keep their ages.
        // The shift is hoursAgo × 3,600,000 ms.
        ageSamples(db, hoursAgo * hour, "id = (SELECT MAX(id) FROM vitals_log)")
    }

    @Test
    fun rangesKeepOnlySamplesInsideTheirWindowNewestFirst() {
        // The samples are 1 h, 47 h, 10 days and 40 days old. DAY keeps only the 1 h sample, WEEK
        // adds the 47 h one, MONTH adds the 10-day one, and ALL keeps all four, newest first.
        for ((h, pct) in listOf(1L to 90, 47L to 80, 10 * 24L to 70, 40 * 24L to 60)) sampleAt(h, snap(percent = pct))
        assertEquals(listOf(90), db.queryRange(TimelineRange.DAY).map { it.batteryPercent })
        assertEquals(listOf(90, 80), db.queryRange(TimelineRange.WEEK).map { it.batteryPercent })
        assertEquals(listOf(90, 80, 70), db.queryRange(TimelineRange.MONTH).map { it.batteryPercent })
        assertEquals(listOf(90, 80, 70, 60), db.queryRange(TimelineRange.ALL).map { it.batteryPercent })
        // limit cuts the ALL result to its two newest rows.
        assertEquals(listOf(90, 80), db.queryRange(TimelineRange.ALL, limit = 2).map { it.batteryPercent })
    }

    @Test
    fun chargeSummaryCountsChargingSamplesAndPeaks() {
        // Counting the four week-old samples: charging at 99% and 100% are the full-plugged ones,
        // but 98% is not. The charge temperatures of 40 and 39 count as hot, but 38 does not. Peak
        // drain is 1500 and not 2000, so the 2000 mA reading taken while charging does not count
        // as drain.
        sampleAt(2, snap(percent = 99, charging = true, tempC = 40f, watts = 15f, currentMa = 2000))
        sampleAt(2, snap(percent = 100, charging = true, tempC = 38f, watts = 20f, currentMa = 900))
        sampleAt(2, snap(percent = 98, charging = true, tempC = 39f, watts = 5f))
        sampleAt(2, snap(currentMa = -900))
        sampleAt(2, snap(currentMa = 1500))
        // Outside the week: left out of every figure.
        sampleAt(9 * 24, snap(percent = 100, charging = true, tempC = 44f, watts = 30f, currentMa = -3000))

        // Only the five samples from two hours ago fall in the week, so the nine-day sample's
        // 44°C, 30 W and −3000 mA do not appear.
        val s = db.getChargeHealthSummary(TimelineRange.WEEK)
        assertEquals(5, s.totalSamples)
        assertEquals(2, s.fullPluggedSamples)
        assertEquals(2, s.hotChargeSamples)
        assertEquals(40f, s.peakChargeTempC)
        assertEquals(20f, s.peakChargeWatts)
        assertEquals(1500, s.peakDrainMa)
        assertEquals(6, db.getChargeHealthSummary(TimelineRange.ALL).totalSamples)
    }

    @Test
    fun chargeSessionDetailDescribesTheRunThatEndsNow() {
        sampleAt(4, snap(charging = true, tempC = 44f))
        sampleAt(3, snap(charging = false))
        sampleAt(2, snap(percent = 90, charging = true, tempC = 36f))
        sampleAt(1, snap(percent = 96, charging = true, tempC = 39f))
        sampleAt(0, snap(percent = 97, charging = true, tempC = 38f))
        val detail = db.buildRecentChargeSessionDetail(useFahrenheit = false)
        // The not-charging sample from 3 h ago ends the earlier run. The run that ends now starts
        // 2 h ago, which gives "2h 0m". It sat at 95% or more from 96% at 1 h, hence "1h 0m". Its
        // peak is 39°C, since the 44°C sample belongs to the earlier run.
        assertTrue(detail, detail.matches(Regex("Plugged in since .+ \\(2h 0m total\\) • Sat at 95%\\+ for 1h 0m • Peak charge temp: 39\\.0°C")))

        // With a newest sample that is not charging, no run ends now, and the detail begins with
        // this other text.
        db.recordSample(snap(charging = false))
        assertTrue(db.buildRecentChargeSessionDetail(false).startsWith("Currently plugged in."))
    }
}
