/*
 * Runs the Max Engine's jobs against a phone started by PhoneStandIn in a temp folder.
 * startPairing builds MaxPairingService from the Intent that MaxPairingService.start queued and
 * waits for the code notification. reply then fills that notification's RemoteInput, fires its
 * PendingIntent, and hands the queued Intent back to the same controller, each time with the next
 * startId. After pairing, the tests check MaxEngineManager.status and run shell commands through
 * runShell and runShellSync. Each test starts its own phone, and @After stops the last one
 * started.
 */
package com.cyrizo.app.core.max

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxEngineState
import com.cyrizo.app.core.max.engine.MaxPairingService
import com.cyrizo.stubs.phone.PhoneStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The Max Engine's jobs as Android runs them, against the phone stand-in: pairing through
 * MaxPairingService's notification reply, then commands in the phone's shell; a refused code; port
 * 5555 and a boot start over it; the boot receiver's reconnect notice; shell calls with no engine.
 */
@RunWith(RobolectricTestRunner::class)
class MaxEngineTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var phone: PhoneStandIn? = null

    @After
    fun stopPhone() {
        phone?.stop()
    }

    /**
     * Passing an earlier phone's folder starts a new phone over the same files, such as adb_keys
     * and the mdns entries, which is how these tests model a phone restarting.
     */
    private fun startPhone(folder: File = Files.createTempDirectory("cyrizo-phone").toFile()): PhoneStandIn =
        PhoneStandIn.start(folder).also { phone = it }

    private fun notification(id: Int): Notification? = shadowOf(nm).getNotification(id)

    /**
     * This returns null when no notification with that id has been posted, or when it has no text.
     */
    private fun text(id: Int): String? = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * The engine's results arrive in real time, so the condition is polled every 50 ms against the
     * wall clock. That gives up after 30 s, roughly 600 polls.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Starts the pairing service as MaxPairingService.start asks Android to, up to the code notification. */
    private fun startPairing(): ServiceController<MaxPairingService> {
        MaxPairingService.start(app)
        // Robolectric only records the start request, so the queued Intent is taken here and the
        // service is built by hand.
        val start = shadowOf(app).nextStartedService
        assertEquals(MaxPairingService.ACTION_START, start.action)
        // The flags are 0 and the startId is 1. Replies later use startIds 2 and 3, so each one is
        // delivered as a fresh start.
        val controller = Robolectric.buildService(MaxPairingService::class.java, start).create().startCommand(0, 1)
        waitFor("the enter-code notification") { notification(MaxPairingService.NOTIF_ID)?.actions?.isNotEmpty() == true }
        return controller
    }

    /** Types [code] into the notification's inline reply, and delivers the reply as Android does. */
    private fun reply(controller: ServiceController<MaxPairingService>, code: String, startId: Int) {
        // single() throws unless the notification carries exactly one action.
        val action = notification(MaxPairingService.NOTIF_ID)!!.actions.single()
        val typed = Intent()
        // The code is put into the Intent in the form that RemoteInput.getResultsFromIntent reads
        // back, under the key the service uses.
        RemoteInput.addResultsToIntent(
            action.remoteInputs,
            typed,
            Bundle().apply { putCharSequence(MaxPairingService.KEY_PAIRING_CODE, code) },
        )
        // The typed Intent is merged into the PendingIntent as fill-in. Because it targets a
        // service, Robolectric queues a start instead of running it, so the next line takes that
        // start from the queue.
        action.actionIntent.send(app, 0, typed)
        val delivered = shadowOf(app).nextStartedService
        assertEquals(MaxPairingService.ACTION_REPLY, delivered.action)
        // withIntent reuses the service instance created in startPairing, so the reply reaches the
        // service that is waiting for it.
        controller.withIntent(delivered).startCommand(0, startId)
    }

    @Test
    fun pairingWithTheShownCodeStartsTheEngineAndItsShellAnswers() {
        val phone = startPhone()
        val controller = startPairing()

        reply(controller, phone.pairingCode, 2)

        waitFor("the pairing result") { notification(MaxPairingService.NOTIF_RESULT_ID) != null }
        assertEquals("Paired & Max Engine is now ACTIVE!", text(MaxPairingService.NOTIF_RESULT_ID))
        val status = MaxEngineManager.status.value
        assertEquals(MaxEngineState.CONNECTED, status.state)
        assertTrue(status.isPaired)

        // The whole string runs in one phone shell: both commands answer, and uname is this machine's.
        val res = runBlocking { MaxEngineManager.runShell("id && uname -r") }
        assertTrue(res.stderr, res.success)
        val lines = res.stdout.trim().lines()
        // The first line of id output reads "uid=N(name)...", so the shell's uid has to match the
        // uid the status reports.
        assertTrue(lines[0], lines[0].startsWith("uid=${status.uid}("))
        assertEquals(System.getProperty("os.version"), lines[1])

        // A failing phone command comes back failed with its exit code and stderr kept apart.
        val missing = MaxEngineManager.runShellSync("pm suspend com.example.absent")
        assertFalse(missing.success)
        // The command's exit code is passed through unchanged.
        assertEquals(1, missing.exitCode)
        assertEquals("", missing.stdout)
        assertTrue(missing.stderr, missing.stderr.contains("com.example.absent"))
    }

    @Test
    fun aShortOrWrongCodeIsRefusedAndNoKeyIsRecorded() {
        val phone = startPhone()
        val controller = startPairing()

        // A short code is answered at once and the service keeps waiting for another reply.
        reply(controller, "123", 2)
        // No waitFor is used here, so the refusal notice must already be posted when startCommand
        // returns.
        assertEquals("Please enter the exact 6-digit pairing code.", text(MaxPairingService.NOTIF_RESULT_ID))

        // Clearing the earlier notice makes the waitFor below wait for the new result instead of
        // finding the short-code notice.
        nm.cancel(MaxPairingService.NOTIF_RESULT_ID)
        // This picks a six-digit code that cannot be the right one: if the phone's code is
        // "000000", "111111" is sent instead.
        val wrong = if (phone.pairingCode == "000000") "111111" else "000000"
        reply(controller, wrong, 3)

        waitFor("the pairing result") { notification(MaxPairingService.NOTIF_RESULT_ID) != null }
        assertEquals(
            "Pairing rejected — check the 6-digit code and try again.",
            text(MaxPairingService.NOTIF_RESULT_ID),
        )
        // The phone keeps accepted keys in adb_keys in its folder, so the file being absent shows
        // that nothing was accepted.
        assertFalse(File(phone.folder, "adb_keys").exists())
    }

    @Test
    fun theSwitchOpensPort5555AfterAStartAndABootStartsOverIt() {
        val first = startPhone()
        reply(startPairing(), first.pairingCode, 2)
        waitFor("the pairing result") { notification(MaxPairingService.NOTIF_RESULT_ID) != null }
        assertEquals(MaxEngineState.CONNECTED, MaxEngineManager.status.value.state)
        // Switch off: the start leaves the port closed.
        assertFalse(MaxEngineManager.isTcp5555Open())

        // The phone restarts (the session drops); with the switch on, the next start opens 5555.
        first.stop()
        // The switch is set before the next start so that the start opens 5555. The second phone
        // reuses the first's folder, so what the first pairing left there is still present.
        MaxEngineManager.setTcp5555AtBootEnabled(app, true)
        val second = startPhone(first.folder)
        // first is the Boolean half of the pair that the start returns; its message is not checked
        // here.
        assertTrue(runBlocking { MaxEngineManager.startServerViaWirelessAdb(app) }.first)
        assertTrue(MaxEngineManager.isTcp5555Open())

        // After a reboot Wireless Debugging is off, but the phone listens on 5555 again: the boot starts over it.
        second.stop()
        // The third phone also runs on the shared folder, and deleting this entry is how the test
        // takes Wireless Debugging away before the boot.
        File(startPhone(first.folder).folder, "mdns/_adb-tls-connect._tcp").delete()
        MaxEngineManager.setAutoStartEnabled(app, true)
        // Auto-start, this grant and a Wi-Fi active network are what this test sets up before the
        // boot. The test below denies the grant and gets the reconnect notice instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to the receiver. The start itself finishes
        // later, hence the waitFor.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the boot start") { MaxEngineManager.status.value.statusDetail.contains("port 5555") }
        assertTrue(MaxEngineManager.status.value.statusDetail, MaxEngineManager.status.value.statusDetail.contains("port 5555"))
        assertTrue(MaxEngineManager.runShellSync("true").success)
    }

    @Test
    fun bootWithAutoStartButNoSecureSettingsGrantPostsTheReconnectNotice() {
        // Denying the grant explicitly keeps the test from depending on what an earlier test
        // granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

        // Auto-start off: the boot passes without a word.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // 4201 is the id this test reads the reconnect notice under.
        assertNull(notification(4201))

        // The flag is written straight into the engine's preferences, not through
        // setAutoStartEnabled.
        MaxEngineManager.enginePrefs(app).edit().putBoolean("auto_start_enabled", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        val notice = notification(4201)
        assertEquals(
            "Phone Rebooted — Re-enable CyriZo Max Mode",
            notice?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        )
    }

    @Test
    fun withoutWirelessDebuggingTheStartFailsAndShellCallsFailCleanly() {
        // No phone is started in this test, so there is nothing for the start to connect to.
        val (started, message) = runBlocking { MaxEngineManager.startServerViaWirelessAdb(app) }

        assertFalse(started)
        val status = MaxEngineManager.status.value
        assertEquals(MaxEngineState.DISCONNECTED, status.state)
        // The failure message returned by the start is also the status detail.
        assertEquals(message, status.statusDetail)

        val res = runBlocking { MaxEngineManager.runShell("id") }
        assertFalse(res.success)
        assertEquals("", res.stdout)
        // With no engine, the shell call fails with a message in stderr and empty stdout. No
        // exception is thrown.
        assertTrue(res.stderr, res.stderr.contains("not running"))
        assertFalse(MaxEngineManager.runShellSync("pm list packages -d").success)
    }
}
