/*
 * Builds a shared-storage volume under root and exposes it to the app through MediaProviderStandIn
 * and DocumentTreeProviderStandIn, then offers helpers that lay out files and folders in it and
 * list the names moved aside with a ".trashed-" prefix. The constructor sets both providers' root
 * first, then creates the media provider and registers the document tree. A phone must therefore
 * be built before a screen under test touches storage. The companion's rule registers
 * ComponentActivity with the package manager before the wrapped statement runs.
 */
package com.cyrizo.app.ui.clean

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.AppStart
import com.cyrizo.app.stubs.DocumentTreeProviderStandIn
import com.cyrizo.app.stubs.MediaProviderStandIn
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

/** Shared storage at [root], served both as the media store and as the "primary" document tree. */
class CleanTestPhone(val root: File) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val media: MediaProviderStandIn

    init {
        // Both providers read the root through their class rather than an instance, so each new
        // phone repoints them at this test's folder.
        MediaProviderStandIn.root = root
        DocumentTreeProviderStandIn.root = root
        // Robolectric creates and registers the provider under the "media" authority.
        media = Robolectric.buildContentProvider(MediaProviderStandIn::class.java).create("media").get()
        AppStart.registerDocumentTree(app)
    }

    /** A file of [size] bytes (sparse zeros), modified at [modifiedMs]. */
    fun sized(path: String, size: Long, modifiedMs: Long = 1_700_000_000_000L): File =
        at(path).also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) }; it.setLastModified(modifiedMs) }

    /**
     * The modified time is set after writing, since the write itself would replace it.
     */
    fun bytes(path: String, content: ByteArray, modifiedMs: Long = 1_700_000_000_000L): File =
        at(path).also { it.writeBytes(content); it.setLastModified(modifiedMs) }

    fun dir(path: String): File = File(root, path).also { it.mkdirs() }

    /**
     * Only the parent folders are created; writing the file is left to the caller.
     */
    fun at(path: String): File = File(root, path).also { it.parentFile!!.mkdirs() }

    /**
     * Looks only at names directly under dir. A missing folder gives an empty list rather than
     * null.
     */
    fun trashed(dir: String): List<String> = File(root, dir).list().orEmpty().filter { it.startsWith(".trashed-") }

    companion object {
        /** The compose rule starts a plain ComponentActivity, which the app's manifest doesn't declare. */
        val hostActivity = TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    val app = ApplicationProvider.getApplicationContext<Application>()
                    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                    // The activity is added before base runs, so the compose rule inside this one
                    // in the chain can launch it.
                    base.evaluate()
                }
            }
        }
    }
}
