package com.cyrizo.app.core.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.appendText
import kotlin.io.writeText

/**
 * In-app diagnostic logger.
 *
 * Keeps a short, timestamped, categorized history of app activity in memory
 * and mirrors every entry to logcat and to a size-capped log file on disk.
 */
internal object AppLogger {

    enum class Level { DEBUG, INFO, WARN, ERROR }

    enum class Category {
        VITALS, CLEANER, APPS, MAX_BRIDGE, MAX, UI, UPDATE, SYSTEM
    }

    data class LogEntry(
        val timestamp: String,
        val level: Level,
        val category: Category,
        val message: String
    ) {
        /** The logcat tag this entry was written under. */
        val tag: String get() = "CyriZo/${category.name}"
    }

    @Volatile
    private var logFile: File? = null
    private val entries = CopyOnWriteArrayList<LogEntry>()
    private const val MAX_MEMORY_ENTRIES = 500
    /**
     * 512 * 1024 = 524,288 bytes. The size is checked before each append, so the file can pass it
     * by one line.
     */
    private const val MAX_LOG_FILE_BYTES = 512L * 1024

    // SimpleDateFormat isn't thread-safe, so each thread gets its own instance.
    private val timeFormat = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }

    /**
     * Sets up the on-disk log file. Uses the device-protected storage context
     * of [context], so the caller doesn't have to create it.
     */
    fun init(context: Context) {
        // Device-protected storage can be read before the user first unlocks the device, so
        // logging works during Direct Boot.
        val storageCtx = context.createDeviceProtectedStorageContext()
        val dir = File(storageCtx.filesDir, "logs").apply { mkdirs() }
        logFile = File(dir, "cyrizo.log")
        // Logged after logFile is set, so this first entry reaches the disk too.
        i(Category.SYSTEM, "AppLogger initialized")
    }

    fun d(category: Category, message: String) = log(Level.DEBUG, category, message)
    fun i(category: Category, message: String) = log(Level.INFO, category, message)
    fun w(category: Category, message: String) = log(Level.WARN, category, message)

    fun e(category: Category, message: String, throwable: Throwable? = null) {
        // Only the exception type and message are kept, not the stack trace.
        val full = if (throwable != null) {
            "$message | ${throwable.javaClass.simpleName}: ${throwable.message}"
        } else message
        log(Level.ERROR, category, full)
    }

    /**
     * Returns a copy, so later logging doesn't change a list already handed out.
     */
    fun recentEntries(): List<LogEntry> = entries.toList()

    fun getLogFile(): File? = logFile

    @Synchronized
    fun clearLogs() {
        entries.clear()
        // Truncates only the current file and keeps the .prev backup. IO failures are ignored, so
        // the in-memory clear still stands.
        try { logFile?.writeText("") } catch (_: Throwable) {}
        i(Category.SYSTEM, "Support logs cleared by user")
    }

    private fun log(level: Level, category: Category, message: String) {
        val ts = timeFormat.get()?.format(Date()) ?: ""
        val entry = LogEntry(ts, level, category, message)
        entries.add(entry)
        // Keep the in-memory history bounded by dropping the oldest entries.
        while (entries.size > MAX_MEMORY_ENTRIES) {
            entries.removeAt(0)
        }

        val tag = entry.tag
        when (level) {
            Level.DEBUG -> Log.d(tag, message)
            Level.INFO -> Log.i(tag, message)
            Level.WARN -> Log.w(tag, message)
            Level.ERROR -> Log.e(tag, message)
        }
        appendToDisk("$ts [${level.name}] [${category.name}] $message\n")
    }

    @Synchronized
    private fun appendToDisk(line: String) {
        // Before init, entries still reach memory and logcat.
        val file = logFile ?: return
        try {
            // Simple size cap: once the file has grown past the limit, move it
            // to a single .prev backup and start a fresh file.
            if (file.exists() && file.length() > MAX_LOG_FILE_BYTES) {
                // At most two files exist, the live log and one .prev. Any older backup is
                // deleted.
                val backup = File(file.parentFile, "cyrizo.log.prev")
                if (backup.exists()) backup.delete()
                file.renameTo(backup)
            }
            file.appendText(line)
        } catch (_: Throwable) {
            // Logging must never itself crash the app — if disk IO fails, the
            // in-memory history still holds the entry.
        }
    }
}
