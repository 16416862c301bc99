// Stand-in for moe.shizuku.manager.adb.AdbClient (the Wireless Debugging client library no registry serves): a
// session with the phone's connect service. connect() proves the paired AdbKey by signing the phone's challenge;
// shell() runs one command string in one phone shell and returns its exit code, stdout and stderr apart; tcpip() asks
// the phone to listen on a TCP port too.
package moe.shizuku.manager.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class AdbClient(private val host: String, private val port: Int, private val key: AdbKey) : Closeable {

    data class ShellResult(val exitCode: Int, val stdout: String, val stderr: String)

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var out: DataOutputStream? = null

    /** True when the phone knows the key; false when it refuses it. */
    fun connect(): Boolean {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        s.soTimeout = COMMAND_TIMEOUT_MS
        val i = DataInputStream(s.getInputStream().buffered())
        val o = DataOutputStream(s.getOutputStream().buffered())
        val challenge = AdbWire.readBlock(i)
        AdbWire.writeBlock(o, key.publicKeyBytes)
        AdbWire.writeBlock(o, key.sign(challenge))
        o.flush()
        if (!i.readBoolean()) {
            s.close()
            return false
        }
        socket = s
        input = i
        out = o
        return true
    }

    /** Runs [command] as one `sh -c` on the phone. Throws IOException when the session is gone. */
    fun shell(command: String): ShellResult = request("shell:$command")

    /** ADB's `tcpip:<port>` service: the phone's adbd listens on TCP [port] as well; stdout is its answer. */
    fun tcpip(port: Int): ShellResult = request("tcpip:$port")

    /** Sends one service request, ADB's `<service>:<argument>`, and reads its answer. */
    @Synchronized
    private fun request(service: String): ShellResult {
        val i = input ?: throw IOException("Not connected")
        val o = out ?: throw IOException("Not connected")
        AdbWire.writeBlock(o, service.toByteArray(Charsets.UTF_8))
        o.flush()
        val exit = i.readInt()
        val stdout = String(AdbWire.readBlock(i), Charsets.UTF_8)
        val stderr = String(AdbWire.readBlock(i), Charsets.UTF_8)
        return ShellResult(exit, stdout, stderr)
    }

    override fun close() {
        runCatching { socket?.close() }
        socket = null
        input = null
        out = null
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        // A command that hangs longer than this ends the session rather than the caller's thread.
        const val COMMAND_TIMEOUT_MS = 120_000
    }
}
