package com.cyrizo.app.core.max.engine

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings

import com.cyrizo.app.core.logging.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import moe.shizuku.manager.adb.AdbClient
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbMdns
import moe.shizuku.manager.adb.PreferenceAdbKeyStore

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Max Engine: a shell session on the phone's own Wireless Debugging, opened with the key
 * paired once through [MaxPairingService]. Every Max feature, the watchdog's auto-protect, the
 * crash scans and the auto-clean trim run their commands through [runShell] / [runShellSync].
 */
object MaxEngineManager {

    private const val PREFS_NAME = "cyrizo_max_engine"
    private const val KEY_PAIRED = "paired"
    private const val KEY_AUTO_START = "auto_start_enabled"
    private const val KEY_TCP5555_AT_BOOT = "tcp5555_at_boot"

    /** The key name the pairing service gives the phone; the connect must present the same key. */
    private const val KEY_NAME = "cyrizo"
    private const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
    private const val DISCOVERY_TIMEOUT_MS = 5_000L

    /** ADB's classic TCP port, opened by [openTcp5555] when the user opts in. */
    private const val TCP_PORT_5555 = 5555

    /** Port 5555 in /proc/net/tcp's hex notation, and its LISTEN state. */
    private const val PORT_5555_HEX = "15B3"
    private const val TCP_LISTEN = "0A"

    private val _status = MutableStateFlow(MaxEngineStatus())
    val status: StateFlow<MaxEngineStatus> = _status.asStateFlow()

    /** Background work started from the main thread (refresh, silent wake) runs here. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One start at a time: the pairing service, the boot receiver and the UI can all ask at once. */
    private val startMutex = Mutex()

    /** Set while a silent wake is in flight, so the watchdog's loop never stacks a second one. */
    private val waking = AtomicBoolean(false)

    /** The running engine; null when none. Commands on it are serialised by the client. */
    @Volatile
    private var session: AdbClient? = null

    fun init(context: Context) {
        refreshFlags(context.applicationContext)
    }

    /**
     * Re-reads the paired flag and the auto-restart grant at once, and checks a running session
     * in the background, so it is safe from onResume.
     */
    fun refreshStatus(context: Context) {
        refreshFlags(context.applicationContext)
        if (session != null) {
            // A session the phone has dropped shows as disconnected after this ping fails.
            scope.launch { runShellSync("true") }
        }
    }

    /**
     * Starts the engine in the background when auto-start is on, Wi-Fi is up and no engine is
     * running. Returns at once; a wake already in flight makes this a no-op.
     */
    fun trySilentAutoWake(context: Context) {
        val appCtx = context.applicationContext
        if (!isAutoStartEnabled(appCtx) || !isWifiConnected(appCtx)) return
        if (session != null || _status.value.state == MaxEngineState.CONNECTED) return
        if (!waking.compareAndSet(false, true)) return
        scope.launch {
            try {
                val (ok, msg) = startServerViaWirelessAdb(appCtx)
                AppLogger.i(AppLogger.Category.MAX, "Silent auto-wake: ok=$ok ($msg)")
            } finally {
                waking.set(false)
            }
        }
    }

    fun isDeveloperOptionsEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    fun isWifiConnected(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrDefault(false)

    fun isAutoStartEnabled(context: Context): Boolean = enginePrefs(context).getBoolean(KEY_AUTO_START, false)

    fun isTcp5555AtBootEnabled(context: Context): Boolean = enginePrefs(context).getBoolean(KEY_TCP5555_AT_BOOT, false)

    // The Max tab's two switches write the opt-ins; commit() so a reboot right after still sees them.
    fun setAutoStartEnabled(context: Context, enabled: Boolean) {
        enginePrefs(context).edit().putBoolean(KEY_AUTO_START, enabled).commit()
    }

    fun setTcp5555AtBootEnabled(context: Context, enabled: Boolean) {
        enginePrefs(context).edit().putBoolean(KEY_TCP5555_AT_BOOT, enabled).commit()
    }

    /**
     * Whether something listens on TCP 5555, read from the kernel's socket tables rather than a
     * socket connect, so it never blocks the main thread.
     */
    fun isTcp5555Open(): Boolean = listOf("/proc/net/tcp", "/proc/net/tcp6").any { path ->
        runCatching {
            File(path).readLines().drop(1).any { line ->
                val cols = line.trim().split(Regex("\\s+"))
                cols.size > 3 && cols[1].substringAfterLast(':').equals(PORT_5555_HEX, true) && cols[3] == TCP_LISTEN
            }
        }.getOrDefault(false)
    }

    /**
     * The engine's prefs: the ADB key, the paired flag and the user's opt-ins. Device-protected,
     * so the boot receiver can read them at locked boot.
     */
    fun enginePrefs(context: Context): SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun markPaired(context: Context) {
        enginePrefs(context).edit().putBoolean(KEY_PAIRED, true).commit()
        _status.update { it.copy(isPaired = true) }
    }

    /**
     * Connects with the paired key on port 5555 when it is open, else on the phone's Wireless
     * Debugging connect port, checks the shell answers and keeps the session as the running engine;
     * with the at-boot switch on it then opens port 5555. Returns whether it runs and the message
     * the UI shows.
     */
    suspend fun startServerViaWirelessAdb(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        startMutex.withLock { startLocked(appCtx) }
    }

    private fun startLocked(context: Context): Pair<Boolean, String> {
        refreshFlags(context)
        // A live session is kept: a second start must not drop the commands running on it.
        if (session != null && runShellSync("true").success) {
            return Pair(true, "Max Engine is already running (uid ${_status.value.uid}).")
        }
        _status.update { it.copy(state = MaxEngineState.STARTING, statusDetail = "Looking for Wireless Debugging…") }

        // Port 5555, once open, is tried first with the paired key; Wireless Debugging is the fallback.
        var port = TCP_PORT_5555
        var client = if (isTcp5555Open()) runCatching { connectWithKey(context, port) }.getOrNull() else null
        if (client == null) {
            port = discoverPort(context, CONNECT_SERVICE)
                ?: return fail("Wireless Debugging is not on. Turn it on in Developer Options, then start again.")
            client = try {
                connectWithKey(context, port)
                    ?: return fail("Wireless Debugging refused this device's key. Pair again with the 6-digit code.")
            } catch (t: Throwable) {
                AppLogger.e(AppLogger.Category.MAX, "Wireless Debugging connect failed", t)
                return fail("Could not connect to Wireless Debugging: ${t.message}")
            }
        }

        // The engine counts as running only once its shell has answered with a uid.
        val uid = runCatching { client.shell("id -u") }.getOrNull()
            ?.takeIf { it.exitCode == 0 }?.stdout?.trim()?.toIntOrNull()
        if (uid == null) {
            client.close()
            return fail("Connected, but the phone's shell did not answer.")
        }
        session = client
        _status.update {
            it.copy(
                state = MaxEngineState.CONNECTED,
                uid = uid,
                statusDetail = if (port == TCP_PORT_5555) "Running over ADB port 5555 (uid $uid)"
                    else "Running over Wireless Debugging (uid $uid)",
            )
        }
        AppLogger.i(AppLogger.Category.MAX, "Max Engine connected on port $port, uid $uid")
        if (isTcp5555AtBootEnabled(context) && !isTcp5555Open()) openTcp5555(client)
        return Pair(true, "Max Engine is running (uid $uid).")
    }

    /** Connects to the phone's adbd on [port] with the paired key; null when the phone refuses the key. */
    private fun connectWithKey(context: Context, port: Int): AdbClient? {
        val key = AdbKey(PreferenceAdbKeyStore(enginePrefs(context)), KEY_NAME)
        return AdbClient("127.0.0.1", port, key).takeIf { it.connect() }
    }

    /** Asks the running session's adbd to listen on TCP 5555 as well (ADB's `tcpip:5555` service). */
    private fun openTcp5555(client: AdbClient) {
        val answer = runCatching { client.tcpip(TCP_PORT_5555) }
        AppLogger.i(AppLogger.Category.MAX, "ADB port 5555: ${answer.getOrNull()?.stdout?.trim() ?: answer.exceptionOrNull()?.message}")
    }

    /** Waits up to [DISCOVERY_TIMEOUT_MS] for the phone to advertise [serviceType]; null when it doesn't. */
    private fun discoverPort(context: Context, serviceType: String): Int? {
        val found = AtomicInteger(-1)
        val latch = CountDownLatch(1)
        val mdns = AdbMdns(context, serviceType) { port ->
            if (port > 0) {
                found.set(port)
                latch.countDown()
            }
        }
        return try {
            mdns.start()
            latch.await(DISCOVERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            found.get().takeIf { it > 0 }
        } finally {
            mdns.stop()
        }
    }

    private fun fail(reason: String): Pair<Boolean, String> {
        _status.update { it.copy(state = MaxEngineState.DISCONNECTED, uid = -1, statusDetail = reason) }
        AppLogger.w(AppLogger.Category.MAX, "Max Engine start failed: $reason")
        return Pair(false, reason)
    }

    /** Runs [command] in one phone shell off the main thread. Never throws. */
    suspend fun runShell(command: String): MaxShellResult = withContext(Dispatchers.IO) { runShellSync(command) }

    /**
     * Runs [command] in one phone shell and blocks until it ends. With no engine running, or when
     * the phone drops the session, it returns a failed result that says so. Never throws.
     */
    fun runShellSync(command: String): MaxShellResult {
        val client = session
            ?: return MaxShellResult(false, -1, "", "Max Engine is not running. Start Max Engine first.")
        return try {
            val r = client.shell(command)
            MaxShellResult(r.exitCode == 0, r.exitCode, r.stdout, r.stderr)
        } catch (t: Throwable) {
            // A broken session can't be resumed mid-stream: it is closed and the engine shows as stopped.
            AppLogger.w(AppLogger.Category.MAX, "Max Engine session lost: ${t.message}")
            client.close()
            if (session === client) {
                session = null
                _status.update {
                    it.copy(state = MaxEngineState.DISCONNECTED, uid = -1, statusDetail = "Connection to Wireless Debugging lost")
                }
            }
            MaxShellResult(false, -1, "", "Max Engine connection lost: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    private fun refreshFlags(context: Context) {
        val paired = enginePrefs(context).getBoolean(KEY_PAIRED, false)
        val canRestart = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
        _status.update { it.copy(isPaired = paired, hasAutoRestartPermission = canRestart) }
    }
}
