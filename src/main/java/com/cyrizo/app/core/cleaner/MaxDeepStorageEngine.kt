/*
 * Finds leftover app folders under shared storage's Android/data and Android/obb, deletes them on
 * request, and sizes the main shared folders. Each scan runs a shell loop through
 * MaxEngineManager.runShell on the IO dispatcher and parses its pipe-separated output.
 * scanDeepCorpses returns a success flag and items, largest first. deleteDeepCorpse takes one of
 * those items, checks its path and package name, and removes it. scanVisualStorageMap returns
 * sized blocks, largest first, or an empty list.
 */
package com.cyrizo.app.core.cleaner

import android.content.Context
import com.cyrizo.app.core.max.engine.MaxEngineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MaxDeepStorageEngine {

    /**
     * Scans /sdcard/Android/data and /sdcard/Android/obb for abandoned folders
     * whose corresponding package names are no longer installed on the device.
     */
    suspend fun scanDeepCorpses(context: Context): Pair<Boolean, List<DeepCorpseItem>> {
        return withContext(Dispatchers.IO) {
            val pm = context.packageManager
            // Held as a Set so each folder name is looked up in constant time; any folder whose
            // name is absent here counts as a leftover.
            val installedPackages = pm.getInstalledPackages(0).map { it.packageName }.toSet()

            // Prints one line per folder as root|name|sizeKb, where du -sk gives kibibytes and
            // discards errors, so an unreadable folder leaves the size field empty; each ${'$'}
            // emits a literal dollar for the shell to expand.
            val shellCommand = """
                for root in /sdcard/Android/data /sdcard/Android/obb; do
                    if [ -d "${'$'}root" ]; then
                        for d in "${'$'}root"/*; do
                            if [ -d "${'$'}d" ]; then
                                sz=$(du -sk "${'$'}d" 2>/dev/null | awk '{print ${'$'}1}')
                                echo "${'$'}root|${'$'}(basename "${'$'}d")|${'$'}sz"
                            fi
                        done
                    fi
                done
            """.trimIndent()

            val res = MaxEngineManager.runShell(shellCommand)
            // Returning false rather than just an empty list lets callers tell a failed run apart
            // from finding nothing.
            if (!res.success) return@withContext Pair(false, emptyList())

            val orphans = mutableListOf<DeepCorpseItem>()
            res.stdout.lines().forEach { line ->
                val parts = line.trim().split("|")
                // Lines that do not split into exactly three fields, such as a trailing blank
                // line, are skipped.
                if (parts.size == 3) {
                    val rootPath = parts[0]
                    val pkgName = parts[1]
                    // An empty or non-numeric size becomes 0 rather than dropping the folder.
                    val sizeKb = parts[2].toLongOrNull() ?: 0L

                    // Verify if this package is uninstalled
                    if (pkgName.isNotBlank() && !pkgName.startsWith(".") && !installedPackages.contains(pkgName)) {
                        // Valid domain package pattern (e.g., com.example.app)
                        if (pkgName.contains(".")) {
                            // Size is stored in bytes, so 2048 KB becomes 2,097,152; hidden
                            // dot-folders and names without a dot never reach here.
                            orphans.add(
                                DeepCorpseItem(
                                    pkgName,
                                    "$rootPath/$pkgName",
                                    if (rootPath.endsWith("obb")) "Android/obb" else "Android/data",
                                    sizeKb * 1024L
                                )
                            )
                        }
                    }
                }
            }
            Pair(true, orphans.sortedByDescending { it.sizeBytes })
        }
    }

    suspend fun deleteDeepCorpse(corpse: DeepCorpseItem): Boolean {
        return withContext(Dispatchers.IO) {
            // Safety 1: Absolute Path Whitelisting (Prevent path tampering)
            val isSafePath = corpse.fullPath.startsWith("/sdcard/Android/data/") || 
                             corpse.fullPath.startsWith("/sdcard/Android/obb/")
            // A path containing ".." is rejected even when it begins with an allowed prefix.
            if (!isSafePath || corpse.fullPath.contains("..")) {
                return@withContext false
            }
            // Safety 2: Make sure package name is valid
            if (!corpse.packageName.contains(".")) {
                return@withContext false
            }
            // Escape single quotes so the path stays a single shell argument
            val quotedPath = corpse.fullPath.replace("'", "'\\''")
            // For the folder a'b under Android/data the command becomes rm -rf
            // '/sdcard/Android/data/a'\''b'; the result reports only whether the shell run
            // succeeded.
            val res = MaxEngineManager.runShell("rm -rf '$quotedPath'")
            res.success
        }
    }

    /**
     * Measures the size of the main shared storage folders with a single shell command.
     */
    suspend fun scanVisualStorageMap(): List<StorageMapBlock> {
        return withContext(Dispatchers.IO) {
            val shellCommand = """
                for d in /sdcard/DCIM /sdcard/Download /sdcard/Movies /sdcard/Pictures /sdcard/Documents /sdcard/Music /sdcard/Android/data /sdcard/Android/obb; do
                    if [ -d "${'$'}d" ]; then
                        sz=$(du -sk "${'$'}d" 2>/dev/null | awk '{print ${'$'}1}')
                        echo "${'$'}d|${'$'}sz"
                    fi
                done
            """.trimIndent()

            val res = MaxEngineManager.runShell(shellCommand)
            // Blank output is handled like a failed run and yields an empty list.
            if (res.success && res.stdout.isNotBlank()) {
                val blocks = mutableListOf<StorageMapBlock>()
                res.stdout.lines().forEach { line ->
                    val p = line.trim().split("|")
                    if (p.size == 2) {
                        val path = p[0]
                        val kb = p[1].toLongOrNull() ?: 0L
                        // Folders reporting zero or an unparsable size are left out of the map.
                        if (kb > 0) {
                            // Gives labels such as DCIM or Android/obb from the full path.
                            val label = path.removePrefix("/sdcard/")
                            blocks.add(StorageMapBlock(label, path, kb * 1024L))
                        }
                    }
                }
                return@withContext blocks.sortedByDescending { it.sizeBytes }
            }
            emptyList()
        }
    }
}
