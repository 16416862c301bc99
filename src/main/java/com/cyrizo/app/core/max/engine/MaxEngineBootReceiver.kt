package com.cyrizo.app.core.max.engine

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.core.app.NotificationCompat

import com.cyrizo.app.MainActivity
import com.cyrizo.app.R
import com.cyrizo.app.core.logging.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import rikka.shizuku.Shizuku

/**
 * Max Mode Engine — Auto-Reconnect after boot / package update.
 *
 * Fires on BOOT_COMPLETED / LOCKED_BOOT_COMPLETED / MY_PACKAGE_REPLACED and,
 * when auto-start is enabled, uses the WRITE_SECURE_SETTINGS grant on Android 13+
 * to start Max through Wireless Adb automatically. On Android 11–12, or without
 * the grant, it posts a reconnect notification instead.
 */
class MaxEngineBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action is ignored, and only the three boot and update actions
        // get past the next check.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // Honor the explicit "Auto-start Max Mode" opt-in.
        if (!MaxEngineManager.isAutoStartEnabled(context)) return

        // Fast-path: if Shizuku is already alive and TCP 5555 is open, nothing to do.
        val shizukuAlive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        // Both must hold: a live Shizuku binder with port 5555 closed still goes on to a reconnect
        // attempt.
        if (shizukuAlive && MaxEngineManager.isTcp5555Open()) return

        // Silent Wireless Adb auto-start needs WRITE_SECURE_SETTINGS (ADB-granted).
        val appCtx = context.applicationContext
        // Checked on the application context. This grant alone decides between the silent start
        // and the notification.
        val canSilent = appCtx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
                PackageManager.PERMISSION_GRANTED

        // No silent path (below Android 13, or no WSS grant yet): notify on Android 11+ only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !canSilent) {
            // Below Android 11 nothing is posted and the receiver just returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) postReconnectNotification(appCtx)
            return
        }

        // We have the WSS grant (Android 13+). Try immediately if Wi-Fi is already up;
        // otherwise arm an event-driven Wi-Fi auto-wake (no polling, no foreground
        // service) so the Engine fires the moment Wi-Fi connects.
        val pending = goAsync()
        // goAsync keeps the broadcast open past onReceive, so the start attempt can run off the
        // main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (MaxEngineManager.isWifiConnected(appCtx)) {
                    // Quick attempt right now.
                    val (ok, msg) =
                        MaxEngineManager.startServerViaWirelessAdb(appCtx)
                    AppLogger.i(AppLogger.Category.MAX, "Boot auto-start result: ok=$ok ($msg)")
                    // Exactly one retry, 4000 ms later. If both attempts fail, the Wi-Fi listener
                    // takes over.
                    if (!ok) {
                        // One retry after a short settle delay.
                        delay(4000)
                        val (ok2, msg2) =
                            MaxEngineManager.startServerViaWirelessAdb(appCtx)
                        AppLogger.i(AppLogger.Category.MAX, "Boot auto-start retry result: ok=$ok2 ($msg2)")
                        if (!ok2) registerWifiAutoWake(appCtx)
                    }
                } else {
                    // Wi-Fi not up yet — register the event-driven auto-wake listener.
                    AppLogger.i(
                        AppLogger.Category.MAX,
                        "Wi-Fi not ready at boot — arming event-driven Wi-Fi auto-wake (0% polling)",
                    )
                    registerWifiAutoWake(appCtx)
                }
            } finally {
                // Runs even if a start attempt throws, so the async broadcast is always finished.
                pending.finish()
            }
        }
    }

    companion object {
        private const val CHANNEL_MAX_BOOT = "cyrizo_max_boot"

        /** Guards against registering more than one Wi-Fi auto-wake listener. */
        @Volatile private var wifiCallbackRegistered = false

        /**
         * Register a NetworkCallback that fires when Wi-Fi becomes available and
         * attempts an automatic Wireless ADB Max start. The listener is event-driven
         * and unregisters itself as soon as the attempt succeeds or the engine is
         * already healthy.
         */
        fun registerWifiAutoWake(context: Context) {
            val appCtx = context.applicationContext
            val shizukuAlive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
            // Port 5555 is only wanted when the at-boot setting is on and the port is currently
            // closed.
            val want5555 = MaxEngineManager.isTcp5555AtBootEnabled(appCtx) && !MaxEngineManager.isTcp5555Open()

            // Already healthy? Nothing to arm.
            if (shizukuAlive && !want5555) return
            // The flag is set only after registration succeeds and is cleared whenever the
            // callback unregisters itself.
            if (wifiCallbackRegistered) return

            val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            // Only a Wi-Fi network with internet capability matches. onAvailable fires for each
            // such network that appears.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Captured here because inside launch, this refers to the coroutine rather
                    // than the callback.
                    val self = this
                    CoroutineScope(Dispatchers.IO).launch {
                        // Give the link a moment to settle, and bail early if the
                        // engine came up by some other path in the meantime.
                        delay(2_000)
                        // Re-checked after the 2 s delay, because the engine may have come up
                        // through another path meanwhile.
                        val alive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
                        val need5555 = MaxEngineManager.isTcp5555AtBootEnabled(appCtx) &&
                            !MaxEngineManager.isTcp5555Open()
                        if (alive && !need5555) {
                            // Wrapped because unregistering a callback that is no longer
                            // registered throws, for example when two onAvailable coroutines both
                            // reach this point.
                            runCatching { cm.unregisterNetworkCallback(self) }
                            wifiCallbackRegistered = false
                            return@launch
                        }

                        val (ok, msg) =
                            MaxEngineManager.startServerViaWirelessAdb(appCtx)
                        AppLogger.i(AppLogger.Category.MAX, "Event-driven Wi-Fi auto-wake: ok=$ok ($msg)")
                        // Success → tear down. On failure, keep listening for the next
                        // transition.
                        if (ok) {
                            // On failure the callback stays registered, so the next Wi-Fi
                            // transition triggers another attempt.
                            runCatching { cm.unregisterNetworkCallback(self) }
                            wifiCallbackRegistered = false
                        }
                    }
                }
            }

            try {
                cm.registerNetworkCallback(request, callback)
                wifiCallbackRegistered = true
                AppLogger.i(AppLogger.Category.MAX, "Registered event-driven Wi-Fi auto-wake listener")
            } catch (t: Throwable) {
                // The flag stays false here, so a later call can try to register again.
                AppLogger.w(AppLogger.Category.MAX, "Could not register Wi-Fi auto-wake: ${t.message}")
            }
        }

        /**
         * Reconnect notification for Android 11+ when the silent path isn't available —
         * opens Developer Options (or the app if those can't be resolved) so the user
         * can flip Wireless Debugging on.
         */
        private fun postReconnectNotification(context: Context) {
            // Recreating an existing channel on every boot only refreshes its name. Importance set
            // by the user is kept.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_MAX_BOOT,
                "Max Engine Reboot Recovery",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { setShowBadge(false) }
            nm.createNotificationChannel(channel)

            val settingsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            val fallbackIntent = Intent(context, MainActivity::class.java)
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }
            // resolveActivity returns null when no activity handles Developer Options, so the app
            // opens instead.
            val chosenIntent = if (settingsIntent.resolveActivity(context.packageManager) != null) settingsIntent else fallbackIntent
            // FLAG_IMMUTABLE is mandatory for PendingIntents when targeting Android 12+.
            val pi = PendingIntent.getActivity(
                context,
                4201,
                chosenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notif = NotificationCompat.Builder(context, CHANNEL_MAX_BOOT)
                .setSmallIcon(R.drawable.ic_stat_cyrizo)
                .setContentTitle("Phone Rebooted — Re-enable CyriZo Max Mode")
                .setContentText(
                    "Flip Wireless Debugging ON for 2 seconds to wake Max Mode (no re-pairing needed)."
                )
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Reusing the same id replaces an earlier reboot notice instead of stacking a new one.
            nm.notify(4201, notif)
        }
    }
}
