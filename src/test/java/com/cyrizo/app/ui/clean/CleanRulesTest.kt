/*
 * Runs the Clean tools' scanners over a temporary folder that serves as shared storage. That
 * folder is reached directly or through a document-tree URI, and the checks look at the names,
 * sizes and order that come back. The exclusions stored through StorageScanner also hide entries
 * from DeepCleanerEngine's tree scans, so one stored list affects every scan. setUp builds a new
 * CleanTestPhone on a fresh TemporaryFolder for each test.
 */
package com.cyrizo.app.ui.clean

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.cyrizo.app.core.cleaner.DeepCleanerEngine
import com.cyrizo.app.core.cleaner.StorageScanner
import com.cyrizo.app.core.cleaner.SystemFilterType
import com.cyrizo.app.core.cleaner.SystemFilterType.EMPTY_FOLDERS
import com.cyrizo.app.core.cleaner.SystemFilterType.LEFTOVER_APKS
import com.cyrizo.app.core.cleaner.SystemFilterType.LOG_FILES
import com.cyrizo.app.core.cleaner.SystemFilterType.TEMP_FILES
import com.cyrizo.app.stubs.DocumentTreeProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules the Clean tools rest on: exclusions, junk filters, the Smart-Keeper and hash grouping. */
@RunWith(RobolectricTestRunner::class)
class CleanRulesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var phone: CleanTestPhone
    /**
     * A getter, so treeUri() is called again on every use.
     */
    private val tree get() = DocumentTreeProviderStandIn.treeUri()

    @Before
    fun setUp() {
        phone = CleanTestPhone(tmp.newFolder("sdcard"))
    }

    /**
     * Maps each junk item to "FILTER:name", so order and filter can be asserted as one list of
     * strings.
     */
    private fun junk(vararg filters: SystemFilterType) =
        runBlocking { DeepCleanerEngine.scanSystemJunk(phone.app, tree, filters.toSet()) }.map { "${it.filterType}:${it.name}" }

    private fun install(pkg: String) = shadowOf(phone.app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    @Test
    fun exclusionsAreTrimmedCaseInsensitiveSubstringsOfPathPlusNameInEveryScan() {
        // A blank entry is dropped, and the surrounding spaces of " WhatsApp " are trimmed.
        StorageScanner.addExclusion(phone.app, "   ")
        StorageScanner.addExclusion(phone.app, " WhatsApp ")
        assertEquals(listOf("WhatsApp"), StorageScanner.getExclusions(phone.app))
        // Each file is 20 MiB (20 shl 20 = 20,971,520 bytes), large enough to count as a large
        // file.
        phone.sized("Media/whatsapp/Video/v.mp4", 20L shl 20)
        phone.sized("Movies/WhatsApp-clip.mp4", 20L shl 20)
        phone.sized("Movies/film.mp4", 20L shl 20)
        // The first file is excluded by its lowercase "whatsapp" path and the second by its name,
        // so matching ignores case and covers path plus name.
        assertEquals(listOf("film.mp4"), runBlocking { StorageScanner.scanLargeFiles(phone.app) }.map { it.displayName })
        // In the tree an excluded child is skipped and keeps its parent from counting as empty.
        phone.dir("Chats/WhatsApp Images")
        // This folder would look like a leftover package folder, but "whatsapp" hides it from the
        // corpse scan.
        phone.dir("com.whatsapp.leftover")
        // "Chats" is not reported as empty, because its excluded child still counts as content.
        assertEquals(emptyList<String>(), junk(EMPTY_FOLDERS))
        assertEquals(emptyList<String>(), runBlocking { DeepCleanerEngine.scanCorpses(phone.app, tree) }.map { it.folderName })
        // Removal needs the stored string exactly.
        StorageScanner.removeExclusion(phone.app, "whatsapp")
        assertEquals(listOf("WhatsApp"), StorageScanner.getExclusions(phone.app))
        StorageScanner.removeExclusion(phone.app, "WhatsApp")
        // With the exclusion gone, all three 20 MiB files return.
        assertEquals(3, runBlocking { StorageScanner.scanLargeFiles(phone.app) }.size)
    }

    @Test
    fun filtersMatchByLowercasedExtensionAndOnlyWhenEnabled() {
        // The upper-case .APK still counts as a leftover APK, because extensions are compared in
        // lower case.
        phone.bytes("Download/SETUP.APK", ByteArray(300))
        phone.bytes("Download/bundle.xapk", ByteArray(200))
        phone.bytes("Download/draft.bak", ByteArray(50))
        phone.bytes("Download/run.log", ByteArray(10))
        // The .txt file and DCIM/photo.jpg match no filter.
        phone.bytes("Download/readme.txt", ByteArray(10))
        phone.bytes("DCIM/.thumbnails/t1.jpg", ByteArray(700))
        phone.bytes("DCIM/photo.jpg", ByteArray(10))
        // b is empty, and a holds nothing but b, which makes a "nested empty" folder.
        phone.dir("a/b")
        val all = junk(*SystemFilterType.entries.toTypedArray())
        // Grouped by filter in declaration order, the largest first within each.
        assertEquals(
            listOf(
                "EMPTY_FOLDERS:b", "EMPTY_FOLDERS:a (nested empty)", "LEFTOVER_APKS:SETUP.APK", "LEFTOVER_APKS:bundle.xapk",
                "TEMP_FILES:draft.bak", "THUMBNAILS:.thumbnails", "LOG_FILES:run.log",
            ),
            all
        )
        // Enabling a single filter returns only that filter's items.
        assertEquals(listOf("LOG_FILES:run.log"), junk(LOG_FILES))
        // With thumbnails off, the cache folder is walked like any other and its jpg is no junk.
        assertEquals(listOf("LEFTOVER_APKS:SETUP.APK", "LEFTOVER_APKS:bundle.xapk", "TEMP_FILES:draft.bak"), junk(LEFTOVER_APKS, TEMP_FILES))
    }

    @Test
    fun quarantineCopiesOnlyFilesUpTo50MbAndRestoresThemIntoTheTree() {
        // A tree rooted at Download, so quarantine and restore work inside that folder.
        val tree = DocumentTreeProviderStandIn.treeUri("Download")
        val small = phone.bytes("Download/old.tmp", ByteArray(4000) { 7 })
        // One byte over 50 MiB (52,428,801 bytes).
        phone.sized("Download/huge.bak", (50L shl 20) + 1)
        val items = runBlocking { DeepCleanerEngine.scanSystemJunk(phone.app, tree, setOf(TEMP_FILES)) }.associateBy { it.name }
        val huge = runBlocking { DeepCleanerEngine.quarantineAndDeleteFile(phone.app, items.getValue("huge.bak").uri, "huge.bak", tree) }
        // No quarantine record comes back for the oversize file, yet it is still deleted.
        assertNull(huge)
        assertTrue(!File(phone.root, "Download/huge.bak").exists())
        val q = runBlocking { DeepCleanerEngine.quarantineAndDeleteFile(phone.app, items.getValue("old.tmp").uri, "old.tmp", tree) }!!
        // The 4000-byte file leaves the tree and a copy of the same length sits in quarantine.
        assertTrue(!small.exists() && File(q.quarantinePath).length() == 4000L)
        assertTrue(runBlocking { DeepCleanerEngine.restoreFromQuarantine(phone.app, q) })
        assertEquals(4000L, small.length())
        // Restoring moves the file back, so the quarantine copy is gone.
        assertTrue(!File(q.quarantinePath).exists())
    }

    @Test
    fun keeperHeuristicsAndWhichFoldersCountAsCorpses() {
        // Installing com.foo.bar is why the foo.bar folder is not treated as a corpse.
        install("com.foo.bar")
        phone.bytes("com.gone.app/a/b.bin", ByteArray(1000))
        phone.bytes("com.gone.app/c.bin", ByteArray(24))
        phone.dir("com.gone.wallet")
        phone.bytes("net.old.game/shot.PNG", ByteArray(5))
        phone.dir("foo.bar")          // installed as com.foo.bar
        phone.dir("Android/data")     // protected
        phone.dir(".hidden.dir")
        phone.dir("My Files.v2")      // a space, so no package name
        phone.dir("plainfolder")
        val found = runBlocking { DeepCleanerEngine.scanCorpses(phone.app, tree) }
        assertEquals(listOf("com.gone.app", "com.gone.wallet", "net.old.game"), found.map { it.folderName }.sorted())
        val byName = found.associateBy { it.folderName }
        // com.gone.app is not a keeper, while com.gone.wallet and net.old.game are.
        assertEquals(listOf(false, true, true), listOf("com.gone.app", "com.gone.wallet", "net.old.game").map { byName.getValue(it).isKeeper })
        // 1000 + 24 = 1024 bytes over 2 files, counting the nested a/b.bin.
        assertEquals(1024L to 2, byName.getValue("com.gone.app").let { it.sizeBytes to it.fileCount })
        // In the unsorted result com.gone.app comes first; it has the most bytes, 1024 against 5
        // and 0.
        assertEquals("com.gone.app", found.first().folderName)
    }

    @Test
    fun duplicatesNeedEqualSizeAndEqualHashAndGroupsRunByReclaimableBytes() {
        // Two fixed patterns, 70,000 and 200,000 bytes, so equal contents give equal hashes.
        val a = ByteArray(70_000) { (it % 97).toByte() }
        val b = ByteArray(200_000) { (it % 89).toByte() }
        // The third value differs for each copy of a, and the group is expected to list the copies
        // as a1, a2, a3.
        phone.bytes("DCIM/a3.jpg", a, 3_000_000L)
        phone.bytes("DCIM/a1.jpg", a, 1_000_000L)
        phone.bytes("Pictures/a2.jpg", a, 2_000_000L)
        // Same size as a but reversed bytes, so its hash differs and it joins no group.
        phone.bytes("DCIM/same-size-other.jpg", a.reversedArray())
        phone.bytes("DCIM/b.jpg", b)
        phone.bytes("Download/b.png", b)
        // Two equal 1000-byte files are expected not to form a group.
        phone.bytes("DCIM/tiny1.jpg", ByteArray(1000))
        phone.bytes("DCIM/tiny2.jpg", ByteArray(1000))
        val groups = runBlocking { StorageScanner.scanExactDuplicates(phone.app) }
        // b's pair frees 200 KB, a's trio 2 × 70 KB, so b's group comes first.
        assertEquals(listOf(listOf("b.jpg", "b.png"), listOf("a1.jpg", "a2.jpg", "a3.jpg")), groups.map { g -> g.files.map { it.displayName }.sorted() })
        assertEquals(listOf("a1.jpg", "a2.jpg", "a3.jpg"), groups[1].files.map { it.displayName })
        // 2 × 70,000 = 140,000 bytes: every copy but one can be freed.
        assertEquals(140_000L, groups[1].reclaimableBytes)
        // 64 characters, the hex length of a 256-bit digest.
        assertEquals(64, groups[1].hash.length)
    }
}
