/*
 * Keeps a SQLite log, in device-protected storage, of periodic device vitals samples and of alert
 * notifications, shared through one lazily built instance from get. recordSample appends samples,
 * and queryRange reads them back newest-first within a time window. buildRecentChargeSessionDetail
 * and getChargeHealthSummary both derive their results from queryRange. Alerts go through
 * recordAlert, getUndismissedAlerts and the two dismiss methods, which set a flag rather than
 * delete rows. Every database call is wrapped in runCatching, so a failed write is silently lost
 * and a failed read returns whatever rows were collected, possibly none.
 */
package com.cyrizo.app.core.watchdog

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Using the device-protected storage context lets the database open before the user first unlocks
 * the device after boot.
 */
class VitalsTimelineDb private constructor(context: Context) :
    SQLiteOpenHelper(
        context.applicationContext.createDeviceProtectedStorageContext(),
        DB_NAME,
        null,
        DB_VERSION
    ) {
    companion object {
        private const val DB_NAME    = "cyrizo_timeline.db"
        private const val DB_VERSION = 3

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second null
         * check inside synchronized stops two threads from each building a helper.
         */
        @Volatile private var instance: VitalsTimelineDb? = null

        /**
         * Only the first caller's context is used; later calls return the cached instance whatever
         * context they pass.
         */
        fun get(context: Context): VitalsTimelineDb =
            instance ?: synchronized(this) {
                instance ?: VitalsTimelineDb(context).also { instance = it }
            }
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can rerun this on an existing database
     * without failing or touching stored rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS vitals_log (
                id              INTEGER PRIMARY KEY AUTOINCREMENT,
                ts              INTEGER NOT NULL,
                battery_pct     INTEGER NOT NULL,
                is_charging     INTEGER NOT NULL,
                screen_on       INTEGER NOT NULL DEFAULT 1,
                temp_c          REAL    NOT NULL,
                voltage_v       REAL    NOT NULL,
                current_ma      INTEGER NOT NULL,
                power_w         REAL    NOT NULL,
                thermal_status  INTEGER NOT NULL,
                ram_used        INTEGER NOT NULL,
                ram_total       INTEGER NOT NULL,
                severity        TEXT    NOT NULL,
                note            TEXT
            )
            """.trimIndent()
        )
        // The ts index serves the time-window filter and the ts DESC ordering used by both query
        // methods.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vitals_ts ON vitals_log(ts)")

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS alerts_history (
                id          INTEGER PRIMARY KEY AUTOINCREMENT,
                notif_id    INTEGER NOT NULL,
                ts          INTEGER NOT NULL,
                title       TEXT    NOT NULL,
                body        TEXT    NOT NULL,
                detail      TEXT    NOT NULL,
                is_urgent   INTEGER NOT NULL DEFAULT 0,
                dismissed   INTEGER NOT NULL DEFAULT 0,
                package_name TEXT
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_alerts_ts ON alerts_history(ts)")
    }

    /**
     * Migrations are cumulative, so a database at version 1 gets both ALTERs. Each is wrapped in
     * runCatching so an error, such as the column already existing, does not stop the upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            runCatching { db.execSQL("ALTER TABLE vitals_log ADD COLUMN screen_on INTEGER NOT NULL DEFAULT 1") }
        }
        if (oldVersion < 3) {
            runCatching { db.execSQL("ALTER TABLE alerts_history ADD COLUMN package_name TEXT") }
        }
        // Rerunning onCreate adds any table or index that the older schema lacked and leaves
        // existing ones alone.
        onCreate(db)
    }

    fun recordSample(
        snapshot: DeviceVitalsSnapshot,
        note: String? = null,
        screenOn: Boolean = true,
    ) {
        runCatching {
            val cv = ContentValues().apply {
                // The timestamp is the time of insertion, not a time carried by the snapshot.
                put("ts",             System.currentTimeMillis())
                put("battery_pct",    snapshot.batteryPercent)
                put("is_charging",    if (snapshot.isCharging) 1 else 0)
                put("screen_on",      if (screenOn) 1 else 0)
                put("temp_c",         snapshot.batteryTempC)
                put("voltage_v",      snapshot.batteryVoltageV)
                put("current_ma",     snapshot.currentMa)
                put("power_w",        snapshot.powerWatts)
                put("thermal_status", snapshot.thermalStatus)
                put("ram_used",       snapshot.ramUsedBytes)
                put("ram_total",      snapshot.ramTotalBytes)
                // Severity is stored by enum name, and queryRange matches it back by name.
                put("severity",       snapshot.verdict.severity.name)
                // Leaving the key out stores NULL in the nullable note column.
                if (note != null) put("note", note)
            }
            writableDatabase.insert("vitals_log", null, cv)
        }
    }

    fun recordAlert(
        notifId: Int,
        title: String,
        body: String,
        detail: String,
        isUrgent: Boolean,
        packageName: String? = null,
    ) {
        runCatching {
            writableDatabase.apply {
                // Removing any undismissed row with the same notifId first means each notification
                // id has at most one active row. Dismissed rows are left as history.
                delete("alerts_history", "notif_id = ? AND dismissed = 0", arrayOf(notifId.toString()))
                val cv = ContentValues().apply {
                    put("notif_id",     notifId)
                    put("ts",           System.currentTimeMillis())
                    put("title",        title)
                    put("body",         body)
                    put("detail",       detail)
                    put("is_urgent",    if (isUrgent) 1 else 0)
                    put("dismissed",    0)
                    if (packageName != null) put("package_name", packageName)
                }
                insert("alerts_history", null, cv)
            }
        }
    }

    fun getUndismissedAlerts(): List<StoredAlertRecord> {
        val list = mutableListOf<StoredAlertRecord>()
        runCatching {
            // Returns at most the 20 newest undismissed alerts.
            readableDatabase.query(
                "alerts_history", null, "dismissed = 0",
                null, null, null, "ts DESC", "20"
            ).use { c ->
                val pkgIdx = c.getColumnIndex("package_name")
                while (c.moveToNext()) {
                    list.add(
                        StoredAlertRecord(
                            id          = c.getLong(c.getColumnIndexOrThrow("id")),
                            notifId     = c.getInt(c.getColumnIndexOrThrow("notif_id")),
                            timestampMs = c.getLong(c.getColumnIndexOrThrow("ts")),
                            title       = c.getString(c.getColumnIndexOrThrow("title")),
                            body        = c.getString(c.getColumnIndexOrThrow("body")),
                            detail      = c.getString(c.getColumnIndexOrThrow("detail")),
                            isUrgent    = c.getInt(c.getColumnIndexOrThrow("is_urgent")) == 1,
                            packageName = if (pkgIdx >= 0) c.getString(pkgIdx) else null,
                        )
                    )
                }
            }
        }
        return list
    }

    fun dismissStoredAlert(notifId: Int) {
        runCatching {
            val cv = ContentValues().apply { put("dismissed", 1) }
            // Flags every row with this notifId, including ones already dismissed.
            writableDatabase.update("alerts_history", cv, "notif_id = ?", arrayOf(notifId.toString()))
        }
    }

    fun dismissAllStoredAlerts() {
        runCatching {
            val cv = ContentValues().apply { put("dismissed", 1) }
            writableDatabase.update("alerts_history", cv, "dismissed = 0", null)
        }
    }

    /** Describes the most recent continuous charging session from the last day of samples. */
    fun buildRecentChargeSessionDetail(useFahrenheit: Boolean): String {
        // queryRange gives up to 500 samples from the last day, newest-first. Reversing makes them
        // oldest-first, and takeLastWhile keeps the trailing run of charging samples. For example,
        // charging flags F,T,F,T,T keep only the final two. If the day has more than 500 samples,
        // the session can look shorter than it really was.
        val entries = queryRange(TimelineRange.DAY, limit = 500)
            .reversed()
            .takeLastWhile { it.isCharging }
        // This is reached when there are no samples, or when the newest sample is not charging.
        if (entries.isEmpty()) {
            return "Currently plugged in. Watchdog will log full charging session duration as samples accumulate."
        }
        val startMs    = entries.first().timestampMs
        val endMs      = entries.last().timestampMs
        // Integer division floors to whole minutes, and the result is at least 1. A 90-second span
        // gives 1, and 150 minutes gives 150.
        val totalMin   = ((endMs - startMs) / 60_000L).coerceAtLeast(1L)
        // The hold time runs from the first to the last sample at or above 95%, even if the level
        // dipped below 95% in between.
        val holdEntries = entries.filter { it.batteryPercent >= 95 }
        // A single sample has no span, so it counts as zero hold time.
        val holdMin    = if (holdEntries.size >= 2) {
            ((holdEntries.last().timestampMs - holdEntries.first().timestampMs) / 60_000L).coerceAtLeast(1L)
        } else 0L
        val peakTemp   = entries.maxOfOrNull { it.batteryTempC } ?: 0f
        val fmt        = SimpleDateFormat("h:mm a", Locale.getDefault())
        // For example, 135 minutes becomes "2h 15m", and 45 minutes stays "45m".
        val totalDur   = if (totalMin >= 60) "${totalMin / 60}h ${totalMin % 60}m" else "${totalMin}m"
        // A hold time of zero gives null, which leaves the "Sat at 95%+" segment out of the
        // result.
        val holdDur    = when { holdMin >= 60 -> "${holdMin / 60}h ${holdMin % 60}m"; holdMin > 0 -> "${holdMin}m"; else -> null }
        return buildString {
            append("Plugged in since ${fmt.format(Date(startMs))} ($totalDur total)")
            if (holdDur != null) append(" • Sat at 95%+ for $holdDur")
            append(" • Peak charge temp: ${WatchdogConfig.formatTemp(peakTemp, useFahrenheit)}")
        }
    }

    fun queryRange(range: TimelineRange, limit: Int = 500): List<VitalsTimelineEntry> {
        val result   = mutableListOf<VitalsTimelineEntry>()
        // When durationMs is null, the lower bound is 0, so the query takes every row up to the
        // limit.
        val sinceMs  = range.durationMs?.let { System.currentTimeMillis() - it } ?: 0L
        runCatching {
            readableDatabase.query(
                "vitals_log", null, "ts >= ?",
                arrayOf(sinceMs.toString()), null, null, "ts DESC", limit.toString()
            ).use { c ->
                while (c.moveToNext()) {
                    val sevStr = c.getString(c.getColumnIndexOrThrow("severity"))
                    // A severity name with no matching enum entry falls back to NOMINAL instead of
                    // failing the read.
                    val sev    = HealthSeverity.entries.firstOrNull { it.name == sevStr }
                        ?: HealthSeverity.NOMINAL
                    // If the screen_on column is missing, the value defaults to true, the same as
                    // the column's DEFAULT 1.
                    val screenOnIdx = c.getColumnIndex("screen_on")
                    result.add(
                        VitalsTimelineEntry(
                            id             = c.getLong(c.getColumnIndexOrThrow("id")),
                            timestampMs    = c.getLong(c.getColumnIndexOrThrow("ts")),
                            batteryPercent = c.getInt(c.getColumnIndexOrThrow("battery_pct")),
                            isCharging     = c.getInt(c.getColumnIndexOrThrow("is_charging")) == 1,
                            screenOn       = if (screenOnIdx >= 0) c.getInt(screenOnIdx) == 1 else true,
                            batteryTempC   = c.getFloat(c.getColumnIndexOrThrow("temp_c")),
                            batteryVoltageV = c.getFloat(c.getColumnIndexOrThrow("voltage_v")),
                            currentMa      = c.getInt(c.getColumnIndexOrThrow("current_ma")),
                            powerWatts     = c.getFloat(c.getColumnIndexOrThrow("power_w")),
                            thermalStatus  = c.getInt(c.getColumnIndexOrThrow("thermal_status")),
                            ramUsedBytes   = c.getLong(c.getColumnIndexOrThrow("ram_used")),
                            ramTotalBytes  = c.getLong(c.getColumnIndexOrThrow("ram_total")),
                            severity       = sev,
                            note           = c.getString(c.getColumnIndexOrThrow("note")),
                        )
                    )
                }
            }
        }
        return result
    }

    fun getChargeHealthSummary(range: TimelineRange = TimelineRange.WEEK): ChargeHealthSummary {
        // Only the newest 2,000 samples in the range are counted, so older ones in a long range
        // are dropped.
        val entries       = queryRange(range, limit = 2_000)
        var fullPlugged   = 0
        var hotCharge     = 0
        // The peaks start at zero, so a range with no charging samples reports 0 for peak
        // temperature and power.
        var peakChargeTemp = 0f
        var peakChargeW   = 0f
        var peakDrainMa   = 0

        for (e in entries) {
            if (e.isCharging) {
                // A charging sample counts as full-plugged at 99% or more and as hot at 39°C or
                // more. One sample can count toward both totals.
                if (e.batteryPercent >= 99) fullPlugged++
                if (e.batteryTempC   >= 39f) hotCharge++
                if (e.batteryTempC   > peakChargeTemp) peakChargeTemp = e.batteryTempC
                if (e.powerWatts     > peakChargeW)    peakChargeW    = e.powerWatts
            } else {
                // Drain current is compared by magnitude, so a reading of -1200 mA beats one of
                // 800 mA whatever sign the device reports.
                val m = abs(e.currentMa)
                if (m > peakDrainMa) peakDrainMa = m
            }
        }

        return ChargeHealthSummary(
            totalSamples       = entries.size,
            fullPluggedSamples = fullPlugged,
            hotChargeSamples   = hotCharge,
            peakChargeTempC    = peakChargeTemp,
            peakChargeWatts    = peakChargeW,
            peakDrainMa        = peakDrainMa,
        )
    }
}
