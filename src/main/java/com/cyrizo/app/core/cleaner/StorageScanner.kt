/*
 * Collects file metadata from the MediaStore video, image, audio and download collections into one
 * list, with user-chosen exclusion patterns kept in shared preferences removed and repeats across
 * collections dropped. The large-file scan and the duplicate scan both start from that list: the
 * first keeps the biggest files, the second buckets by size and then by a content hash. The
 * browser scan does not touch MediaStore; it checks a fixed package list for installed apps and
 * asks the storage stats service for their sizes. Exclusions are read again at the start of every
 * scan, so a change takes effect on the next scan.
 */
package com.cyrizo.app.core.cleaner

import android.app.usage.StorageStatsManager
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager
import android.content.pm.PackageManager
import android.provider.MediaStore
import com.cyrizo.app.core.logging.AppLogger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans device storage for large files, exact duplicates, and installed browser storage.
 * All heavy operations run on [Dispatchers.IO].
 */
object StorageScanner {

    /** Known browser packages and their friendly names. */
    private val knownBrowserPackages: List<Pair<String, String>> = listOf(
        "com.android.chrome"           to "Google Chrome",
        "com.sec.android.app.sbrowser" to "Samsung Internet",
        "org.mozilla.firefox"          to "Firefox",
        "com.microsoft.emmx"           to "Microsoft Edge",
        "com.brave.browser"            to "Brave Browser",
        "com.opera.browser"            to "Opera",
        "com.duckduckgo.mobile.android" to "DuckDuckGo",
        "com.vivaldi.browser"          to "Vivaldi",
    )

    // ---------- Exclusions Management ----------

    fun getExclusions(context: Context): List<String> {
        // Returns the stored patterns in alphabetical order, or an empty list when none have been
        // saved.
        val prefs = context.getSharedPreferences("cyrizo_exclusions", Context.MODE_PRIVATE)
        val set = prefs.getStringSet("paths", emptySet()) ?: emptySet()
        return set.sorted()
    }

    fun addExclusion(context: Context, pathPattern: String) {
        val trimmed = pathPattern.trim()
        // Blank input is ignored, and surrounding whitespace is never stored.
        if (trimmed.isEmpty()) return
        val prefs = context.getSharedPreferences("cyrizo_exclusions", Context.MODE_PRIVATE)
        // The set handed back by SharedPreferences must not be modified, so a copy is edited and
        // written back; adding a pattern that is already present leaves the set unchanged.
        val set = prefs.getStringSet("paths", emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(trimmed)
        prefs.edit().putStringSet("paths", set).apply()
        AppLogger.i(AppLogger.Category.CLEANER, "Added exclusion: $trimmed")
    }

    fun removeExclusion(context: Context, pathPattern: String) {
        val prefs = context.getSharedPreferences("cyrizo_exclusions", Context.MODE_PRIVATE)
        val set = prefs.getStringSet("paths", emptySet())?.toMutableSet() ?: mutableSetOf()
        // Not trimmed, so the argument must match the stored string exactly; removing an absent
        // pattern still rewrites the same set.
        set.remove(pathPattern)
        prefs.edit().putStringSet("paths", set).apply()
        AppLogger.i(AppLogger.Category.CLEANER, "Removed exclusion: $pathPattern")
    }

    // ---------- Large Files ----------

    /**
     * Scans all MediaStore volumes for files >= minSizeBytes.
     * Returns results sorted by size descending, limited to [limit] items.
     */
    suspend fun scanLargeFiles(
        context: Context,
        minSizeBytes: Long = 10L * 1024 * 1024,
        limit: Int = 60,
    ): List<ScannedMediaFile> = withContext(Dispatchers.IO) {
        val exclusions = getExclusions(context)
        val allFiles = queryAllMediaFiles(context, exclusions)
        // The bound is inclusive: with the default 10 * 1024 * 1024 = 10,485,760 bytes, a file of
        // exactly that size is kept, and only the largest limit entries survive.
        val large = allFiles
            .filter { it.sizeBytes >= minSizeBytes }
            .sortedByDescending { it.sizeBytes }
            .take(limit)
        // Integer division, so the default logs 10, while any threshold under 1,048,576 bytes logs
        // 0.
        AppLogger.i(AppLogger.Category.CLEANER, "Large files scan: ${large.size} files >= ${minSizeBytes / (1024 * 1024)} MB")
        large
    }

    // ---------- Exact Duplicates ----------

    /**
     * Finds exact duplicates by grouping files by size first, then SHA-256 hash.
     * Files smaller than [minSizeBytes] are excluded.
     */
    suspend fun scanExactDuplicates(
        context: Context,
        minSizeBytes: Long = 64L * 1024,
    ): List<DuplicateGroup> = withContext(Dispatchers.IO) {
        val exclusions = getExclusions(context)
        // The default floor of 64 * 1024 = 65,536 bytes keeps small files out of hashing.
        val allFiles = queryAllMediaFiles(context, exclusions)
            .filter { it.sizeBytes >= minSizeBytes }

        // Pre-group by size — only files with the same size can be duplicates
        val sizeBuckets = allFiles.groupBy { it.sizeBytes }
            .filter { it.value.size > 1 }

        val duplicateGroups = mutableListOf<DuplicateGroup>()
        // Only sizes shared by two or more files get here, so a file with a unique size is never
        // read.
        for ((_, candidates) in sizeBuckets) {
            // Within each size bucket, compute SHA-256 hashes
            val hashBuckets = mutableMapOf<String, MutableList<ScannedMediaFile>>()
            for (file in candidates) {
                // A file whose content cannot be read gets no hash and is left out of every group,
                // even if it has copies.
                val hash = computeSha256(context, file.uri) ?: continue
                hashBuckets.getOrPut(hash) { mutableListOf() }.add(file)
            }
            for ((hash, filesWithHash) in hashBuckets) {
                // A hash held by one file means its same-size partners have different content.
                if (filesWithHash.size <= 1) continue
                // Oldest file first
                val sorted = filesWithHash.sortedBy { it.dateModifiedSec }
                // Identical content has identical size, so each hash occurs in only one size
                // bucket and the hash is unique; the group's size comes from its oldest file, which
                // equals every member's size.
                duplicateGroups.add(
                    DuplicateGroup(
                        hash = hash,
                        sizeBytes = sorted.first().sizeBytes,
                        files = sorted,
                    )
                )
            }
        }
        // Groups are ordered by reclaimableBytes, largest first.
        val result = duplicateGroups.sortedByDescending { it.reclaimableBytes }
        AppLogger.i(AppLogger.Category.CLEANER, "Duplicate scan complete: ${result.size} exact duplicate groups found")
        result
    }

    // ---------- Installed Browsers ----------

    /**
     * Returns installed browsers with their storage usage.
     * Only includes packages that are actually installed on the device.
     */
    @Suppress("MissingPermission")
    suspend fun scanInstalledBrowsers(context: Context): List<BrowserStorageInfo> =
        withContext(Dispatchers.IO) {
            val pm = context.packageManager
            // A null service means sizes are never queried, but installed browsers are still
            // listed.
            val statsManager: StorageStatsManager? =
                context.getSystemService(Context.STORAGE_STATS_SERVICE) as? StorageStatsManager

            val results = mutableListOf<BrowserStorageInfo>()

            for ((packageName, fallbackName) in knownBrowserPackages) {
                // Only include if installed
                val appInfo = try {
                    // Throws NameNotFoundException for packages that are not installed, which
                    // skips that entry.
                    pm.getApplicationInfo(packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    continue // Browser not installed — skip silently
                }

                // A blank label falls back to the name from the known-browser list.
                val appName = pm.getApplicationLabel(appInfo).toString()
                    .ifBlank { fallbackName }

                // Sizes stay 0 when the stats query is unavailable or fails
                var appBytes = 0L
                var dataBytes = 0L
                var cacheBytes = 0L

                if (statsManager != null) {
                    try {
                        // Queries the default internal volume for the current user; the call comes
                        // before any assignment, so any exception leaves all three sizes at zero
                        // and the browser is still listed.
                        val stats = statsManager.queryStatsForPackage(
                            StorageManager.UUID_DEFAULT,
                            packageName,
                            Process.myUserHandle()
                        )
                        appBytes = stats.appBytes
                        dataBytes = stats.dataBytes
                        cacheBytes = stats.cacheBytes
                    } catch (e: SecurityException) {
                    } catch (_: Throwable) { }
                }

                results += BrowserStorageInfo(
                    packageName = packageName,
                    appName = appName,
                    appBytes = appBytes,
                    dataBytes = dataBytes,
                    cacheBytes = cacheBytes,
                )
            }

            // The fixed list order is discarded; browsers are ordered by totalBytes, largest
            // first.
            results.sortedByDescending { it.totalBytes }
        }

    // ---------- Internal Helpers ----------

    private fun queryAllMediaFiles(
        context: Context,
        exclusions: List<String>,
    ): List<ScannedMediaFile> {
        val files = mutableListOf<ScannedMediaFile>()
        // The same file can be listed in more than one of these collections, so rows are
        // deduplicated below and the first collection to list a file supplies its URI.
        val collections = listOf(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        )
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        // Deduplicate by (path, name, size) across collections
        val seen = HashSet<String>()

        for (collection in collections) {
            try {
                // Zero-byte rows are left out by the query itself; a null cursor skips only that
                // collection.
                val cursor = context.contentResolver.query(
                    collection, projection,
                    "${MediaStore.MediaColumns.SIZE} > 0",
                    null,
                    "${MediaStore.MediaColumns.SIZE} DESC",
                ) ?: continue

                cursor.use { c ->
                    val idIdx = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val nameIdx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    // The path and MIME columns are optional (-1 means absent, giving ""), while a
                    // missing required column throws and the outer catch skips the whole
                    // collection.
                    val pathIdx = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    val sizeIdx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    val dateIdx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                    val mimeIdx = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)

                    while (c.moveToNext()) {
                        val id = c.getLong(idIdx)
                        // Rows without a display name are dropped.
                        val name = c.getString(nameIdx) ?: continue
                        val path = if (pathIdx >= 0) (c.getString(pathIdx) ?: "") else ""
                        val size = c.getLong(sizeIdx)
                        val date = c.getLong(dateIdx)
                        val mime = if (mimeIdx >= 0) (c.getString(mimeIdx) ?: "") else ""

                        // Skip if excluded or already seen
                        val fullKey = "$path$name:$size"
                        // For example, path "DCIM/Camera/", name "a.mp4" and size 5000 give the
                        // key "DCIM/Camera/a.mp4:5000".
                        if (isExcluded(path, name, exclusions)) continue
                        // Excluded rows never reach the seen set; a key that is already present
                        // makes add return false, so later copies are skipped.
                        if (!seen.add(fullKey)) continue

                        // The "Internal Storage/" label is only for display; the key and the
                        // exclusion check use the raw, possibly empty path.
                        files += ScannedMediaFile(
                            id = id,
                            uri = ContentUris.withAppendedId(collection, id),
                            displayName = name,
                            relativePath = path.ifBlank { "Internal Storage/" },
                            sizeBytes = size,
                            dateModifiedSec = date,
                            mimeType = mime,
                        )
                    }
                }
            } catch (t: Throwable) {
                // The scan goes on with the remaining collections, and rows already added from the
                // failing one are kept.
                AppLogger.w(AppLogger.Category.CLEANER, "MediaStore query skipped for $collection: ${t.message}")
            }
        }
        return files
    }

    /**
     * A case-insensitive substring test on path plus name: the pattern "camera" excludes
     * "DCIM/Camera/IMG_1.jpg", and any pattern found anywhere in the string matches.
     */
    private fun isExcluded(relativePath: String, displayName: String, exclusions: List<String>): Boolean {
        if (exclusions.isEmpty()) return false
        val fullPattern = "$relativePath$displayName"
        return exclusions.any { exclusion ->
            fullPattern.contains(exclusion, ignoreCase = true)
        }
    }

    /**
     * Streams the content in 16 KiB chunks, so memory use stays flat for large files; an
     * unopenable URI or any exception yields null.
     */
    internal fun computeSha256(context: Context, uri: Uri): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16 * 1024)
        context.contentResolver.openInputStream(uri)?.use { stream ->
            var bytes = stream.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            while (bytes > 0) {
                md.update(buffer, 0, bytes)
                bytes = stream.read(buffer)
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // key.
            md.digest().joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()

    /** True on API 30+. */
    fun isDeleteRequestSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
