package com.cyrizo.app.core.max.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.cyrizo.app.MainActivity
import com.cyrizo.app.R
import com.cyrizo.app.core.logging.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbMdns
import moe.shizuku.manager.adb.AdbPairingClient
import moe.shizuku.manager.adb.PreferenceAdbKeyStore

/**
 * A foreground service (type `specialUse` on API 34+) that runs during the
 * one-time Wireless Debugging pairing flow.
 *
 * **Flow:**
 * 1. The service is started with [ACTION_START] and begins [AdbMdns] discovery
 *    of the `_adb-tls-pairing._tcp` service.
 * 2. When the pairing port is discovered the service posts the
 *    "Pairing Service Found! Tap to Enter Code" notification with an
 *    inline-reply RemoteInput text field.
 * 3. The user types the 6-digit code directly in the notification shade.
 * 4. [AdbPairingClient] completes the pairing.
 * 5. Success → marks the device as paired, starts the Max Engine server over
 *    wireless ADB, and posts the final result notification.
 *
 * The service stops itself once a pairing attempt has finished.
 */
class MaxPairingService : Service() {

    private var adbMdns: AdbMdns? = null
    /**
     * SupervisorJob keeps one failed pairing coroutine from cancelling the scope. The IO
     * dispatcher keeps network pairing off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written from the mDNS discovery callback and read in onStartCommand, so it is volatile to
     * keep the latest port visible across threads.
     */
    @Volatile
    private var pairingPort: Int = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        when (intent?.action) {
            ACTION_START -> {
                val notif = buildSearchingNotification()
                // On API 34+ the foreground service type has to be passed explicitly, and it must
                // match the specialUse type declared for this service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIF_ID,
                        notif,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } else {
                    startForeground(NOTIF_ID, notif)
                }
                // Discovery starts only after startForeground, so the service is already
                // foreground when the first callback can arrive.
                startMdnsDiscovery()
            }
            ACTION_REPLY -> {
                // The intent cannot be null here, because a null intent has no action and would
                // not match this branch.
                val results = RemoteInput.getResultsFromIntent(intent!!)
                val code = results?.getCharSequence(KEY_PAIRING_CODE)?.toString()?.trim().orEmpty()
                // The port carried by the notification's intent wins. The last discovered port is
                // only a fallback.
                val port = intent.getIntExtra(EXTRA_PORT, pairingPort)
                // The trimmed code must be exactly 6 characters and the port positive. Otherwise
                // the service keeps running so the user can reply again.
                if (code.length == 6 && port > 0) {
                    handlePair(code, port)
                } else {
                    postResultNotification(false, "Please enter the exact 6-digit pairing code.")
                }
            }
            ACTION_STOP -> {
                stopMdns()
                stopSelf()
            }
        }
        // The service is not restarted after being killed, so pairing must be started again
        // through start().
        return START_NOT_STICKY
    }

    /** Starts mDNS discovery for the ADB pairing service type. */
    private fun startMdnsDiscovery() {
        // Stops any earlier discovery, so a repeated ACTION_START never leaves two listeners
        // running.
        stopMdns()
        val mdns = AdbMdns(this, "_adb-tls-pairing._tcp") { port ->
            if (port > 0) {
                pairingPort = port
                AppLogger.i(AppLogger.Category.MAX, "Pairing service discovered on port $port")
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Reuses NOTIF_ID, so this replaces the foreground "searching" notification
                // instead of adding a second one.
                nm.notify(NOTIF_ID, buildEnterCodeNotification(port))
            }
        }
        mdns.start()
        adbMdns = mdns
    }

    /** Completes the pairing with the user-entered [code] and discovered [port]. */
    private fun handlePair(code: String, port: Int) {
        scope.launch {
            try {
                val prefs = MaxEngineManager.enginePrefs(applicationContext)
                val key = AdbKey(PreferenceAdbKeyStore(prefs), "cyrizo")
                // Connects to the loopback address, because the device pairs with its own Wireless
                // Debugging service.
                val client = AdbPairingClient("127.0.0.1", port, code, key)
                if (client.start()) {
                    MaxEngineManager.markPaired(applicationContext)
                    AppLogger.i(AppLogger.Category.MAX, "BoringSSL Wireless Debugging pairing SUCCEEDED!")
                    // The pairing itself already succeeded, so a server start failure is still
                    // reported as success with its message.
                    val (started, msg) = MaxEngineManager.startServerViaWirelessAdb(applicationContext)
                    postResultNotification(
                        true,
                        if (started) "Paired & Max Engine is now ACTIVE!" else "Paired! $msg",
                    )
                } else {
                    postResultNotification(false, "Pairing rejected — check the 6-digit code and try again.")
                }
            } catch (t: Throwable) {
                AppLogger.e(AppLogger.Category.MAX, "Pairing error", t)
                postResultNotification(false, "Pairing failed: ${t.message}")
            } finally {
                // Runs on success, rejection and error alike, so each service start allows only
                // one real pairing attempt.
                stopMdns()
                stopSelf()
            }
        }
    }

    // -----------------------------------------------------------------------
    // Notifications
    // -----------------------------------------------------------------------

    private fun buildSearchingNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_PAIRING)
            .setSmallIcon(R.drawable.ic_stat_cyrizo)
            .setContentTitle("CyriZo — Searching for Pairing Code...")
            .setContentText("In Developer Options → Wireless Debugging, tap 'Pair device with pairing code'.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

    /**
     * Builds the "Enter Pairing Code" notification with an inline-reply
     * [RemoteInput] text field.
     */
    private fun buildEnterCodeNotification(port: Int): Notification {
        val remoteInput = RemoteInput.Builder(KEY_PAIRING_CODE)
            .setLabel("Enter 6-digit pairing code")
            .build()

        val replyIntent = Intent(this, MaxPairingService::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_PORT, port)
        }
        // FLAG_MUTABLE is required so the system can fill in the RemoteInput text. With a fixed
        // request code and FLAG_UPDATE_CURRENT, a later discovery overwrites the port extra.
        val replyPending = PendingIntent.getService(
            this,
            1,
            replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_stat_cyrizo,
            "Enter Pairing Code",
            replyPending,
        ).addRemoteInput(remoteInput).build()

        return NotificationCompat.Builder(this, CHANNEL_PAIRING)
            .setSmallIcon(R.drawable.ic_stat_cyrizo)
            .setContentTitle("Pairing Service Found! Tap to Enter Code")
            .setContentText("Type the 6-digit Wireless Debugging code right here.")
            .addAction(replyAction)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .build()
    }

    private fun postResultNotification(success: Boolean, message: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            this,
            NOTIF_RESULT_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_PAIRING)
            .setSmallIcon(R.drawable.ic_stat_cyrizo)
            .setContentTitle(if (success) "CyriZo Max Mode Ready!" else "CyriZo Pairing")
            .setContentText(message)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Uses a separate ID from the foreground notification, so the result stays visible after
        // stopSelf removes the ongoing one.
        nm.notify(NOTIF_RESULT_ID, notif)
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private fun stopMdns() {
        // Errors while stopping discovery are swallowed so that cleanup and stopSelf still run.
        try { adbMdns?.stop() } catch (_: Throwable) {}
        adbMdns = null
    }

    override fun onDestroy() {
        stopMdns()
        // Cancels a pairing coroutine still in flight, for example after ACTION_STOP.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_PAIRING = "cyrizo_max_pairing"
        const val NOTIF_ID = 4300
        const val NOTIF_RESULT_ID = 4301

        /** Intent action: start the pairing service and begin mDNS discovery. */
        const val ACTION_START = "com.example.cyrizo.ACTION_START_PAIRING"

        /** Intent action: user has typed the code in the notification reply. */
        const val ACTION_REPLY = "com.example.cyrizo.ACTION_REPLY_PAIRING"

        /** Intent action: stop the pairing service without completing pairing. */
        const val ACTION_STOP = "com.example.cyrizo.ACTION_STOP_PAIRING"

        /** RemoteInput result key carrying the 6-digit code. */
        const val KEY_PAIRING_CODE = "pairing_code"

        /** Extra key used in PendingIntent to carry the discovered mDNS port. */
        const val EXTRA_PORT = "pairing_port"

        /** Creates the high-importance notification channel for the pairing service. */
        fun ensureChannel(context: Context) {
            // Safe to call on every start, because creating a channel with an existing ID does not
            // create a duplicate.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_PAIRING,
                "Max Mode One-Time Pairing",
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.setShowBadge(false)
            nm.createNotificationChannel(channel)
        }

        /**
         * Starts this service to begin the pairing flow. Does nothing below API 30.
         */
        fun start(context: Context) {
            // Wireless Debugging pairing needs API 30, so older devices never start the service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            ensureChannel(context)
            val intent = Intent(context, MaxPairingService::class.java).apply {
                action = ACTION_START
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
