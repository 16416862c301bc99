// Stand-in for the phone itself as the Max Engine reaches it: Android's Wireless Debugging daemon (adbd's pairing and
// connect services, and ADB's TCP port once `tcpip:<port>` asks for it) and the phone's shell with its `pm`, `am`,
// `settings`, `dumpsys`, `cmd`, `top` and `kill`.
// Robolectric has none of these; this lets the app's own pairing, engine and shell code run here.
package com.cyrizo.stubs.phone

import moe.shizuku.manager.adb.AdbWire

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The phone stand-in: a Wireless Debugging daemon and shell on loopback.
 *
 * **Starting it**
 * - In a test: `val phone = PhoneStandIn.start(folder)` (a fresh temp folder), `phone.stop()` in `@After`.
 *   [start] sets the system property `cyrizo.phone.dir` to the folder; that setting is what points the app's
 *   `AdbMdns` at this phone. Pair with [pairingCode]; `MaxEngineManager.startServerViaWirelessAdb` then connects.
 * - From a shell: `java -cp <test class path> com.cyrizo.stubs.phone.PhoneStandIn <folder>` prints the pairing code
 *   and runs until killed; start the app's JVM with `-Dcyrizo.phone.dir=<folder>`.
 * - The tool stand-ins live in `stubs/phone/tools` (found from the working directory, or the system property
 *   `cyrizo.phone.tools`); each command runs as `sh -c` with that folder first on PATH, `PHONE_DIR` set to the phone
 *   folder, and cwd in the phone folder. `kill` is a shell builtin PATH can't reach, so the phone's shell defines it
 *   as a function calling the tool: the phone's pids are the `processes` file's, never this machine's.
 *
 * **The phone folder** (plain text, one entry a line; seed it with the helpers below or by writing the files)
 * - `packages`: `<package> <uid> <flags>`; flags a comma list of `disabled`, `suspended`, `stopped`, `nonet`, or `-`.
 * - `settings/global`, `settings/system`, `settings/secure`: `key=value`.
 * - `dropbox/<tag>@<epoch millis>.txt`: one crash entry each (its text, e.g. `Process: com.example.app` first).
 * - `processes`: `<pid> <user> <%cpu> <res> <args...>`, what `top` lists and `kill` / `am force-stop` end.
 * - `batterystats`: `<user> <mAh>` (e.g. `u0_a123 12.5`), what `dumpsys batterystats` reports.
 * - `firewall`: `chain3=true|false`, set by `cmd connectivity set-chain3-enabled`.
 * - `cache/<package>/...`: app caches that `pm trim-caches` empties.
 * - `fs/sdcard/...` and `fs/sys/devices/system/cpu/...`: the phone's `/sdcard` and cpufreq folders; commands and
 *   their output name them by their phone paths.
 * - Written by the phone: `mdns/_adb-tls-pairing._tcp` and `mdns/_adb-tls-connect._tcp` (the advertised ports),
 *   `pairing_code`, `adb_keys` (`<Base64 X.509 public key> <name>` per paired device), and `tcpip` (the port a
 *   `tcpip:<port>` request opened, e.g. 5555; listened on again at each start, as a phone keeps it across a reboot).
 */
class PhoneStandIn private constructor(val folder: File, private val tools: File) {

    /** The 6-digit code the phone shows in "Pair device with pairing code". */
    val pairingCode: String = (SecureRandom().nextInt(1_000_000)).toString().padStart(6, '0')

    private val random = SecureRandom()
    private val pairingServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val connectServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val sockets = CopyOnWriteArrayList<Socket>()
    @Volatile private var tcpServer: ServerSocket? = null
    @Volatile private var running = true

    val pairingPort: Int get() = pairingServer.localPort
    val connectPort: Int get() = connectServer.localPort

    /** The phone's `/sdcard`, for seeding files. */
    val sdcard: File get() = File(folder, "fs/sdcard")

    // Phone paths that resolve inside the phone folder, so no command reaches this machine's own /sdcard or /sys.
    private val mounts = listOf("/sdcard" to "fs/sdcard", "/sys/devices/system/cpu" to "fs/sys/devices/system/cpu")

    private fun listen() {
        serve(pairingServer, ::servePairing)
        serve(connectServer, ::serveConnect)
        File(folder, "tcpip").takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()?.let { listenTcp(it) }
        File(folder, "pairing_code").writeText(pairingCode + "\n")
        File(folder, "mdns/_adb-tls-pairing._tcp").writeText("$pairingPort\n")
        File(folder, "mdns/_adb-tls-connect._tcp").writeText("$connectPort\n")
    }

    private fun serve(server: ServerSocket, handler: (Socket) -> Unit) {
        thread(isDaemon = true, name = "phone-${server.localPort}") {
            while (running) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                sockets.add(socket)
                thread(isDaemon = true) {
                    try {
                        socket.use { handler(it) }
                    } catch (_: Exception) {
                        // A peer that goes away mid-exchange ends only its own session.
                    } finally {
                        sockets.remove(socket)
                    }
                }
            }
        }
    }

    /** Listens on TCP [port] on loopback with the connect service's key check and shell. */
    @Synchronized
    private fun listenTcp(port: Int) {
        if (tcpServer != null) return
        tcpServer = ServerSocket(port, 50, InetAddress.getLoopbackAddress()).also { serve(it, ::serveConnect) }
    }

    /** ADB's `tcpip:<port>`: listen on that port too, and note it so a restart listens again. */
    private fun tcpip(argument: String): Triple<Int, String, String> {
        val port = argument.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: return Triple(1, "", "invalid port: $argument\n")
        return try {
            listenTcp(port)
            File(folder, "tcpip").writeText("$port\n")
            Triple(0, "restarting in TCP mode port: $port\n", "")
        } catch (e: IOException) {
            Triple(1, "", "cannot listen on port $port: ${e.message}\n")
        }
    }

    private fun servePairing(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = DataOutputStream(socket.getOutputStream().buffered())
        val nonce = ByteArray(32).also { random.nextBytes(it) }
        AdbWire.writeBlock(out, nonce)
        out.flush()
        val name = String(AdbWire.readBlock(input), Charsets.UTF_8).replace(Regex("\\s+"), "_")
        val publicKey = AdbWire.readBlock(input)
        val proof = AdbWire.readBlock(input)
        val accepted = MessageDigest.isEqual(proof, AdbWire.pairingProof(pairingCode, nonce, publicKey)) &&
            runCatching { KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey)) }.isSuccess
        if (accepted) {
            synchronized(this) {
                File(folder, "adb_keys").appendText(Base64.getEncoder().encodeToString(publicKey) + " " + name + "\n")
            }
        }
        out.writeBoolean(accepted)
        out.flush()
    }

    private fun serveConnect(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = DataOutputStream(socket.getOutputStream().buffered())
        val challenge = ByteArray(32).also { random.nextBytes(it) }
        AdbWire.writeBlock(out, challenge)
        out.flush()
        val publicKey = AdbWire.readBlock(input)
        val signature = AdbWire.readBlock(input)
        val accepted = isPaired(publicKey) && runCatching {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey)))
                update(challenge)
                verify(signature)
            }
        }.getOrDefault(false)
        out.writeBoolean(accepted)
        out.flush()
        if (!accepted) return
        while (running) {
            val request = try {
                String(AdbWire.readBlock(input), Charsets.UTF_8)
            } catch (_: EOFException) {
                return
            }
            val (exit, stdout, stderr) = if (request.startsWith("tcpip:")) tcpip(request.removePrefix("tcpip:"))
                else shell(request.removePrefix("shell:"))
            out.writeInt(exit)
            AdbWire.writeBlock(out, stdout.toByteArray(Charsets.UTF_8))
            AdbWire.writeBlock(out, stderr.toByteArray(Charsets.UTF_8))
            out.flush()
        }
    }

    private fun isPaired(publicKey: ByteArray): Boolean {
        val keys = File(folder, "adb_keys").takeIf { it.isFile }?.readLines() ?: return false
        return keys.any { line ->
            runCatching { Base64.getDecoder().decode(line.substringBefore(' ')) }.getOrNull()?.contentEquals(publicKey) == true
        }
    }

    /** Runs one command string as the phone's shell does: exit code, stdout, stderr. */
    fun shell(command: String): Triple<Int, String, String> {
        var script = command
        for ((phonePath, local) in mounts) {
            val target = File(folder, local).path
            script = Regex("(?<![\\w./-])" + Regex.escape(phonePath) + "(?=[/\\s'\"*;|&)]|$)").replace(script) { target }
        }
        val process = ProcessBuilder("sh", "-c", "kill() { \"\$PHONE_TOOLS/kill\" \"\$@\"; }\n$script")
            .directory(folder)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .apply {
                val env = environment()
                env["PATH"] = tools.path + File.pathSeparator + (env["PATH"] ?: "/usr/bin:/bin")
                env["PHONE_DIR"] = folder.path
                env["PHONE_TOOLS"] = tools.path
                // The tools print dropbox times in the app's own zone, as the phone and app share one clock.
                env["TZ"] = TimeZone.getDefault().id
            }
            .start()
        var stderr = ""
        val errReader = thread(isDaemon = true) { stderr = process.errorStream.readBytes().toString(Charsets.UTF_8) }
        val stdout = process.inputStream.readBytes().toString(Charsets.UTF_8)
        val exit = process.waitFor()
        errReader.join()
        return Triple(exit, toPhonePaths(stdout), toPhonePaths(stderr))
    }

    private fun toPhonePaths(text: String): String =
        mounts.fold(text) { acc, (phonePath, local) -> acc.replace(File(folder, local).path, phonePath) }

    // ---------------------------------------------------------------------------------------------
    // Seeding and reading the phone's state from a test
    // ---------------------------------------------------------------------------------------------

    /** Installs [name]; [flags] from `disabled`, `suspended`, `stopped`, `nonet`. */
    fun addPackage(name: String, uid: Int, vararg flags: String) {
        File(folder, "packages").appendText("$name $uid ${flags.joinToString(",").ifEmpty { "-" }}\n")
    }

    /** The package's flags, or null when it isn't installed. */
    fun packageFlags(name: String): Set<String>? =
        File(folder, "packages").readLines().map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 3 && it[0] == name }
            ?.let { parts -> parts[2].split(",").filter { it.isNotEmpty() && it != "-" }.toSet() }

    fun putSetting(namespace: String, key: String, value: String) {
        val file = File(folder, "settings/$namespace")
        val kept = if (file.isFile) file.readLines().filter { it.isNotBlank() && it.substringBefore('=') != key } else emptyList()
        file.writeText((kept + "$key=$value").joinToString("\n") + "\n")
    }

    fun getSetting(namespace: String, key: String): String? =
        File(folder, "settings/$namespace").takeIf { it.isFile }?.readLines()
            ?.lastOrNull { it.substringBefore('=') == key }?.substringAfter('=')

    /** Adds a dropbox entry, e.g. tag `data_app_crash` with text starting `Process: com.example.app`. */
    fun addDropBoxEntry(tag: String, timeMillis: Long, text: String) {
        File(folder, "dropbox/$tag@$timeMillis.txt").writeText(text)
    }

    fun addProcess(pid: Int, user: String, cpuPercent: Double, res: String, args: String) {
        File(folder, "processes").appendText("$pid $user $cpuPercent $res $args\n")
    }

    fun setBatteryUse(user: String, mAh: Double) {
        File(folder, "batterystats").appendText("$user $mAh\n")
    }

    /** Stops advertising and closes every session; the folder keeps its state (and paired keys). */
    fun stop() {
        running = false
        runCatching { pairingServer.close() }
        runCatching { connectServer.close() }
        runCatching { tcpServer?.close() }
        sockets.forEach { runCatching { it.close() } }
        File(folder, "mdns").listFiles()?.forEach { it.delete() }
        if (System.getProperty(AdbWire.PROPERTY_PHONE_DIR) == folder.path) System.clearProperty(AdbWire.PROPERTY_PHONE_DIR)
    }

    companion object {
        const val PROPERTY_TOOLS = "cyrizo.phone.tools"

        /** Starts a phone over [folder] (made if missing, state kept if present) and points the app at it. */
        fun start(folder: File): PhoneStandIn {
            val dir = folder.absoluteFile.canonicalFile
            for (sub in listOf("mdns", "settings", "dropbox", "cache", "fs/sdcard/Android/data", "fs/sdcard/Android/obb",
                "fs/sys/devices/system/cpu")) File(dir, sub).mkdirs()
            for (name in listOf("packages", "processes", "batterystats", "settings/global", "settings/system",
                "settings/secure")) File(dir, name).let { if (!it.exists()) it.writeText("") }
            val tools = File(System.getProperty(PROPERTY_TOOLS) ?: File(System.getProperty("user.dir"), "stubs/phone/tools").path)
                .absoluteFile
            tools.listFiles()?.forEach { it.setExecutable(true) }
            val phone = PhoneStandIn(dir, tools)
            phone.listen()
            System.setProperty(AdbWire.PROPERTY_PHONE_DIR, dir.path)
            return phone
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val phone = start(File(args.firstOrNull() ?: "phone"))
            println("Phone stand-in in ${phone.folder}: pairing port ${phone.pairingPort}, connect port ${phone.connectPort}")
            println("Wireless Debugging pairing code: ${phone.pairingCode}")
            println("Start the app with -D${AdbWire.PROPERTY_PHONE_DIR}=${phone.folder}")
            Thread.currentThread().join()
        }
    }
}
