package com.cyrizo.app.core.cleaner

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.cyrizo.app.core.logging.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deep Cleaner Engine.
 *
 * Implements:
 *  - Corpse finder (folders of uninstalled packages, with Smart-Keeper)
 *  - Generic SAF junk scan: empty folders, leftover APKs, .tmp/.bak/.cache/.log, .thumbnails dirs
 *  - Quarantine-and-delete: copy file to internal CyriZo Trash, then delete the original.
 *    Single-file backup is capped at 50 MB to keep storage impact bounded.
 */
object DeepCleanerEngine {

    private const val PREFS = "cyrizo_saf"
    private const val KEY_TREE_URI = "granted_tree_uri"

    // Folders we never touch even if the package list is empty.
    private val PROTECTED_TOP_FOLDERS = setOf(
        "android", "alarms", "audiobooks", "dcim", "documents", "download", "downloads",
        "movies", "music", "notifications", "pictures", "podcasts", "recordings", "ringtones",
        "samsung", "lost.dir", "backups", "backup"
    )

    // Smart-Keeper: keywords that, if present in a corpse folder name, mark it as a keeper.
    private val KEEPER_KEYWORDS = listOf(
        "backup", "save", "export", "wallet", "key", "vault", "photo", "music"
    )

    fun getSavedTreeUri(context: Context): Uri? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns null until a folder has been granted and saved.
        return prefs.getString(KEY_TREE_URI, null)?.let { Uri.parse(it) }
    }

    fun saveTreeUri(context: Context, uri: Uri) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TREE_URI, uri.toString()).apply()
        AppLogger.i(AppLogger.Category.CLEANER, "Saved SAF folder access URI: $uri")
    }

    /**
     * Walks the entire SAF tree (respecting exclusions and depth) and returns
     * all System Cleaner candidates sorted by filter type, then by size descending.
     */
    suspend fun scanSystemJunk(context: Context, treeUri: Uri, enabledFilters: Set<SystemFilterType>): List<SystemCleanerItem> = withContext(Dispatchers.IO) {
        val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext emptyList()
        val exclusions = StorageScanner.getExclusions(context)
        val results = mutableListOf<SystemCleanerItem>()

        // Returns true only when this folder counts as empty and was reported. The parent uses
        // that to decide whether it is a nested empty folder. Past depth 8 a folder returns false,
        // so it counts as non-empty.
        fun walk(dir: DocumentFile, depth: Int, path: String): Boolean {
            if (depth > 8) return false
            // A folder that cannot be listed counts as non-empty and is never reported.
            val children = try { dir.listFiles() } catch (t: Throwable) { return false }
            // The root itself (depth 0) is never offered as an empty folder.
            if (children.isEmpty()) {
                if (depth > 0 && SystemFilterType.EMPTY_FOLDERS in enabledFilters) {
                    val name = dir.name ?: return false
                    if (!isExcluded(path, name, exclusions)) {
                        results.add(SystemCleanerItem(dir.uri, name, path, 0L, SystemFilterType.EMPTY_FOLDERS, isDirectory = true))
                        return true
                    }
                }
                return false
            }
            var allChildrenEmpty = true
            for (c in children) {
                val name = c.name ?: continue
                // An excluded child keeps its parent from being reported as empty.
                if (isExcluded(path, name, exclusions)) { allChildrenEmpty = false; continue }
                if (c.isDirectory) {
                    val innerLower = name.lowercase()
                    // .thumbnails special-case
                    if (innerLower == ".thumbnails" && SystemFilterType.THUMBNAILS in enabledFilters) {
                        val sz = estimateDirSize(c, 0)
                        results.add(SystemCleanerItem(c.uri, name, path, sz, SystemFilterType.THUMBNAILS, isDirectory = true))
                        // A thumbnails folder has content, so its parent is not an empty folder.
                        allChildrenEmpty = false
                        continue
                    }
                    val childEmpty = walk(c, depth + 1, "$path$name/")
                    if (!childEmpty) allChildrenEmpty = false
                } else {
                    allChildrenEmpty = false
                    val nameLower = name.lowercase()
                    // The first matching filter wins. Names are lowercased, so "X.APK" matches
                    // too.
                    val wouldFilter = when {
                        SystemFilterType.LEFTOVER_APKS in enabledFilters &&
                            (nameLower.endsWith(".apk") || nameLower.endsWith(".apks") || nameLower.endsWith(".xapk")) ->
                            SystemFilterType.LEFTOVER_APKS
                        SystemFilterType.TEMP_FILES in enabledFilters &&
                            (nameLower.endsWith(".tmp") || nameLower.endsWith(".temp") ||
                                nameLower.endsWith(".bak") || nameLower.endsWith(".old") ||
                                nameLower.endsWith(".cache")) -> SystemFilterType.TEMP_FILES
                        SystemFilterType.LOG_FILES in enabledFilters &&
                            nameLower.endsWith(".log") -> SystemFilterType.LOG_FILES
                        else -> null
                    }
                    if (wouldFilter != null) {
                        results.add(SystemCleanerItem(c.uri, name, path, c.length(), wouldFilter, isDirectory = false))
                    }
                }
            }
            // Reached when every child was itself a reported empty folder, so both appear. For
            // a/b/ with b empty, b is added, then "a (nested empty)".
            if (depth > 0 && allChildrenEmpty && SystemFilterType.EMPTY_FOLDERS in enabledFilters) {
                val name = dir.name ?: return false
                results.add(SystemCleanerItem(dir.uri, "$name (nested empty)", path, 0L, SystemFilterType.EMPTY_FOLDERS, isDirectory = true))
                return true
            }
            return false
        }
        walk(rootDoc, 0, "/")
        AppLogger.i(AppLogger.Category.CLEANER, "SystemCleaner found ${results.size} items")
        // Groups follow the declaration order of SystemFilterType, with the largest items first
        // within each group.
        results.sortedWith(compareBy<SystemCleanerItem> { it.filterType.ordinal }.thenByDescending { it.sizeBytes })
    }

    /**
     * Walks the top level of <treeUri> and identifies folders whose names look like
     * app package names but have no matching installed package.
     */
    suspend fun scanCorpses(context: Context, treeUri: Uri): List<CorpseCandidate> = withContext(Dispatchers.IO) {
        val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext emptyList()
        val exclusions = StorageScanner.getExclusions(context)

        // Collect installed package names once, lowercased for comparison.
        val pm = context.packageManager
        val installedPackages: Set<String> = pm
            .getInstalledApplications(0)
            .map { it.packageName.lowercase() }
            .toSet()

        val candidates = mutableListOf<CorpseCandidate>()
        // An unreadable root yields an empty result rather than an error.
        val children = try { rootDoc.listFiles() } catch (t: Throwable) { emptyArray<DocumentFile>() }

        for (c in children) {
            if (!c.isDirectory) continue
            val name = c.name ?: continue
            val lower = name.lowercase()
            // Skip dotfiles
            if (lower.startsWith(".")) continue
            // Protected names are compared lowercased and apply only to this top level.
            if (lower in PROTECTED_TOP_FOLDERS) continue
            // The "/" prefix matches the root path used by scanSystemJunk, so exclusion patterns
            // behave the same in both scans.
            if (isExcluded("/", name, exclusions)) continue

            // Looks like a package name (com.foo.bar etc.) AND not currently installed
            val looksLikePackage = lower.contains(".") && lower.count { it == '.' } >= 1 && !lower.contains(" ")
            // A folder also counts as installed when some package ends in "." plus its name. For
            // example, folder "foo.bar" matches package "com.foo.bar".
            val isInstalled = installedPackages.contains(lower) || installedPackages.any { it.endsWith(".$lower") }
            if (looksLikePackage && !isInstalled) {
                // Size and file count stop four levels below the folder, so deep content is left
                // out of the totals.
                val (size, files) = measureDir(c, 0)

                // Smart-Keeper: flag folders that may hold backups or media
                val isKeeper = KEEPER_KEYWORDS.any { lower.contains(it) } ||
                    containsMediaOrBackups(c)

                candidates.add(
                    CorpseCandidate(
                        uri = c.uri,
                        folderName = name,
                        sizeBytes = size,
                        fileCount = files,
                        isKeeper = isKeeper,
                        reason = if (isKeeper)
                            "Uninstalled app folder — contains possible backups/media (Keeper)"
                        else
                            "Leftover folder from uninstalled package"
                    )
                )
            }
        }
        AppLogger.i(AppLogger.Category.CLEANER, "CorpseFinder found ${candidates.size} orphan folders")
        candidates.sortedByDescending { it.sizeBytes }
    }

    /**
     * Quarantine a single file: copy bytes to internal CyriZo Trash, then delete the original.
     * Returns the QuarantinedFile metadata when a backup was made and the original was deleted,
     * otherwise null.
     */
    suspend fun quarantineAndDeleteFile(
        context: Context,
        itemUri: Uri,
        displayName: String,
        parentTreeUri: Uri
    ): QuarantinedFile? = withContext(Dispatchers.IO) {
        val doc = DocumentFile.fromSingleUri(context, itemUri) ?: return@withContext null
        val length = doc.length()
        val mime = doc.type ?: "application/octet-stream"

        var quarantined: QuarantinedFile? = null
        // Only regular files from 1 byte up to 50 MB (52,428,800 bytes) get a trash copy. Empty
        // files, larger files and directories are still deleted below, but the result is null
        // because there is no copy.
        if (!doc.isDirectory && length in 1..(50L * 1024 * 1024) /* 50 MB cap */) {
            try {
                val trash = File(context.filesDir, "cyrizo_trash")
                trash.mkdirs()
                // The millisecond prefix keeps ids apart when the same name is quarantined twice.
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so "my photo?.jpg" becomes "my_photo_.jpg" and no separator can
                // leave the trash folder.
                val safeId = "${System.currentTimeMillis()}_${displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
                val quarantinePath = File(trash, safeId)
                // No input stream means no copy, so it counts as a skipped backup below.
                context.contentResolver.openInputStream(itemUri)?.use { input ->
                    FileOutputStream(quarantinePath).use { output -> input.copyTo(output) }
                } ?: throw IOException("No input stream for $displayName")
                quarantined = QuarantinedFile(
                    id = safeId,
                    originalName = displayName,
                    originalParentUri = parentTreeUri,
                    mimeType = mime,
                    quarantinePath = quarantinePath.absolutePath,
                    sizeBytes = length
                )
            } catch (t: Throwable) {
                AppLogger.w(AppLogger.Category.CLEANER, "Quarantine backup skipped for $displayName: ${t.message}")
            }
        }

        // Deletion runs whether or not the backup was made. A thrown exception counts as not
        // deleted.
        val deleted = try { doc.delete() } catch (t: Throwable) { false }
        if (deleted) {
            AppLogger.i(AppLogger.Category.CLEANER, "Cleaned safely: $displayName (recoverable=${quarantined != null})")
        } else {
            // The delete failed, so the original is still in place: drop the backup and
            // return null so we don't claim a win.
            quarantined?.let { File(it.quarantinePath).delete() }
            quarantined = null
        }
        quarantined
    }

    /**
     * Restores a previously-quarantined file into its original parent folder.
     */
    suspend fun restoreFromQuarantine(context: Context, item: QuarantinedFile): Boolean = withContext(Dispatchers.IO) {
        try {
            val q = File(item.quarantinePath)
            if (!q.exists()) return@withContext false
            val parentDoc = DocumentFile.fromTreeUri(context, item.originalParentUri) ?: return@withContext false
            val outFile = parentDoc.createFile(item.mimeType, item.originalName) ?: return@withContext false
            // With no output stream nothing is copied: the empty new file goes and the backup stays.
            context.contentResolver.openOutputStream(outFile.uri)?.use { output ->
                q.inputStream().use { input -> input.copyTo(output) }
            } ?: run { outFile.delete(); return@withContext false }
            q.delete()
            AppLogger.i(AppLogger.Category.CLEANER, "Restored from CyriZo Trash: ${item.originalName}")
            true
        } catch (t: Throwable) {
            AppLogger.e(AppLogger.Category.CLEANER, "Restore failed for ${item.originalName}", t)
            false
        }
    }

    private fun estimateDirSize(dir: DocumentFile, depth: Int): Long {
        // Deeper levels and unreadable folders add 0, so the result can only undercount.
        if (depth > 4) return 0L
        val children = try { dir.listFiles() } catch (t: Throwable) { return 0L }
        var total = 0L
        for (c in children) {
            total += if (c.isDirectory) estimateDirSize(c, depth + 1) else c.length()
        }
        return total
    }

    private fun measureDir(dir: DocumentFile, depth: Int): Pair<Long, Int> {
        if (depth > 4) return 0L to 0
        val children = try { dir.listFiles() } catch (t: Throwable) { return 0L to 0 }
        var s = 0L; var c = 0
        for (ch in children) {
            if (ch.isDirectory) {
                val (sz, fc) = measureDir(ch, depth + 1); s += sz; c += fc
            } else { s += ch.length(); c++ }
        }
        return s to c
    }

    private fun containsMediaOrBackups(dir: DocumentFile): Boolean {
        val children = try { dir.listFiles() } catch (t: Throwable) { return false }
        for (c in children) {
            // A nameless child matches neither an extension nor a keyword.
            val nm = c.name?.lowercase() ?: ""
            if (nm.endsWith(".jpg") || nm.endsWith(".png") || nm.endsWith(".mp4") ||
                nm.endsWith(".zip") || nm.endsWith(".db")) return true
            if (KEEPER_KEYWORDS.any { nm.contains(it) }) return true
        }
        return false
    }

    private fun isExcluded(path: String, name: String, exclusions: List<String>): Boolean {
        if (exclusions.isEmpty()) return false
        val full = "$path$name"
        // This is a case-insensitive substring match on path plus name. An exclusion "whatsapp"
        // hides "/Media/WhatsApp" and everything beneath it.
        return exclusions.any { full.contains(it, ignoreCase = true) }
    }
}
