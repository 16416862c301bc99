package com.cyrizo.app.ui.max

import android.app.Application
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.stubs.phone.PhoneStandIn
import kotlinx.coroutines.runBlocking
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbPairingClient
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/**
 * The phone stand-in paired with the app's engine key (as MaxPairingService leaves it), and the
 * host activity the compose rule starts. [start] also starts the engine.
 */
class MaxTestPhone : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var phone: PhoneStandIn

    override fun before() {
        // FileProvider keeps its roots per authority for the whole process, while each Robolectric
        // test gets a new data folder: start every test with no roots remembered.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        phone = PhoneStandIn.start(Files.createTempDirectory("cyrizo-max").toFile())
        val key = AdbKey(PreferenceAdbKeyStore(MaxEngineManager.enginePrefs(app)), "cyrizo")
        check(AdbPairingClient("127.0.0.1", phone.pairingPort, phone.pairingCode, key).start())
        MaxEngineManager.markPaired(app)
    }

    override fun after() = phone.stop()

    fun start() {
        val (ok, msg) = runBlocking { MaxEngineManager.startServerViaWirelessAdb(app) }
        check(ok) { msg }
    }

    /** Installs [pkg] on the phone's pm and in Android's package manager alike. */
    fun install(pkg: String, label: String, system: Boolean = false, vararg phoneFlags: String) {
        phone.addPackage(pkg, 10_000 + pkg.length, *phoneFlags)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            firstInstallTime = System.currentTimeMillis() - 200L * 86_400_000
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
    }
}

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
