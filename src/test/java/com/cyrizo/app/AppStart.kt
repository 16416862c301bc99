package com.cyrizo.app

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyrizo.app.stubs.DocumentTreeProviderStandIn
import com.cyrizo.app.stubs.MediaProviderStandIn
import com.cyrizo.stubs.phone.PhoneStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test of a job: with the phone stand-ins of stubs/ running and
 * registered, Robolectric creates CyriZoApplication from the manifest and launches MainActivity as
 * Android does; the splash plays through, then the texts on screen are printed and the screen is
 * saved as a PNG (target/app-start.png, or -Dappstart.png=<file>), its texts beside it
 * (target/app-start.txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {

    companion object {
        private var phone: PhoneStandIn? = null

        @JvmStatic
        @BeforeClass
        fun startPhone() {
            phone = PhoneStandIn.start(Files.createTempDirectory("cyrizo-phone").toFile())
        }

        @JvmStatic
        @AfterClass
        fun stopPhone() {
            phone?.stop()
        }

        /**
         * Registers the documents stand-in as the phone registers its external-storage provider: under
         * the app's package and answering the documents-provider intent, so that the document Uris of
         * folders inside a tree count as such (DocumentFile.fromTreeUri(...).findFile(...)).
         */
        @JvmStatic
        fun registerDocumentTree(app: Application) {
            val tree = DocumentTreeProviderStandIn.providerInfo().apply {
                packageName = app.packageName
                name = DocumentTreeProviderStandIn::class.java.name
            }
            Robolectric.buildContentProvider(DocumentTreeProviderStandIn::class.java).create(tree).get()
            shadowOf(app.packageManager).addOrUpdateProvider(tree)
            shadowOf(app.packageManager).addIntentFilterForProvider(
                ComponentName(app, DocumentTreeProviderStandIn::class.java), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
    }

    @Test
    fun start() {
        Robolectric.buildContentProvider(MediaProviderStandIn::class.java).create("media").get()
        registerDocumentTree(RuntimeEnvironment.getApplication())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The splash runs about 8 s. Part of its wait is a coroutine delay, which keeps real time
        // here, so the clock moves in short steps with short real pauses until the splash (its
        // tagline) has gone, for at most 60 s of its time.
        var steps = 0
        while ("UTILITY TO THE MAX" in texts(root) && steps++ < 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Printed, and kept beside the PNG, since surefire may send a test's output to a file.
        val shown = "On screen:\n" + texts(root).joinToString("") { "  $it\n" }
        println(shown)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("appstart.png") ?: "target/app-start.png")
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(png.absoluteFile.parentFile, png.nameWithoutExtension + ".txt").writeText(shown)
        println("Screen saved to ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
