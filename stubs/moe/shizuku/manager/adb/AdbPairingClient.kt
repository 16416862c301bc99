// Stand-in for moe.shizuku.manager.adb.AdbPairingClient (the Wireless Debugging client library no registry serves):
// pairs the AdbKey with the phone's pairing service using the 6-digit code the phone shows. The code itself never
// crosses the wire: the client answers the phone's nonce with an HMAC keyed by the code.
package moe.shizuku.manager.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket

class AdbPairingClient(
    private val host: String,
    private val port: Int,
    private val pairCode: String,
    private val key: AdbKey,
) {
    /** True when the phone accepted the code and recorded the key. */
    fun start(): Boolean {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS
            val input = DataInputStream(socket.getInputStream().buffered())
            val out = DataOutputStream(socket.getOutputStream().buffered())
            val nonce = AdbWire.readBlock(input)
            AdbWire.writeBlock(out, key.name.toByteArray(Charsets.UTF_8))
            AdbWire.writeBlock(out, key.publicKeyBytes)
            AdbWire.writeBlock(out, AdbWire.pairingProof(pairCode, nonce, key.publicKeyBytes))
            out.flush()
            return input.readBoolean()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
