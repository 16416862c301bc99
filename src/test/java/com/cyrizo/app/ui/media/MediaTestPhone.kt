package com.cyrizo.app.ui.media

import android.app.Application
import android.content.ComponentName
import android.content.ContentUris
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.cyrizo.app.stubs.MediaProviderStandIn
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Shared storage served by the media stand-in, with photos drawn pixel by pixel. */
class MediaTestPhone(val root: File) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val media: MediaProviderStandIn

    init {
        MediaProviderStandIn.root = root
        media = Robolectric.buildContentProvider(MediaProviderStandIn::class.java).create("media").get()
    }

    /** Robolectric starts no content provider: WorkManager gets here what its startup provider gives it on a phone. */
    fun startWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))

    /** Writes a 96×96 photo (PNG unless the name says .jpg) taken at [takenMs]. */
    fun photo(path: String, takenMs: Long, size: Int = 96, luma: (Int, Int) -> Int): File {
        val px = IntArray(size * size) { i ->
            val l = luma(i % size, i / size).coerceIn(0, 255)
            (0xFF shl 24) or (l shl 16) or (l shl 8) or l
        }
        val bmp = Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
        val f = File(root, path).apply { parentFile!!.mkdirs() }
        val jpg = path.endsWith(".jpg")
        f.outputStream().use { bmp.compress(if (jpg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 100, it) }
        f.setLastModified(takenMs)
        return f
    }

    /** The images-collection Uri of [name], trashed or not. */
    fun uriOf(name: String): Uri {
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }
        val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.query(base, arrayOf("_id", "_display_name"), args, null)!!.use { c ->
            while (c.moveToNext()) if (c.getString(1) == name) return ContentUris.withAppendedId(base, c.getLong(0))
        }
        error("$name not in the media store")
    }

    fun trashedCopies(dir: String): List<String> =
        File(root, dir).list().orEmpty().filter { it.startsWith(".trashed-") }

    companion object {
        // Sharp: 4 px checks over 12 px stripes, so the edges are strong and the hash is mixed.
        val SHARP: (Int, Int) -> Int = { x, y -> (if ((x / 12) % 2 == 0) 170 else 60) + if (((x / 4) + (y / 4)) % 2 == 0) 60 else -60 }
        // Soft: a smooth fall from white to black, with no edges at all.
        val SOFT: (Int, Int) -> Int = { x, _ -> 255 - x * 255 / 95 }

        /** The compose rule starts a plain ComponentActivity, which the app's manifest doesn't declare. */
        val hostActivity = TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    val app = ApplicationProvider.getApplicationContext<Application>()
                    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                    base.evaluate()
                }
            }
        }
    }
}
