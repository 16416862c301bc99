// Stand-in for the wire format of Android's Wireless Debugging (adbd's pairing and TLS connect services), shared by this
// client replacement and the phone stand-in (com.cyrizo.stubs.phone.PhoneStandIn). Loopback only; each message is a
// length-prefixed block.
package moe.shizuku.manager.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object AdbWire {
    /** The system property naming the phone folder, the setting that points the app at the phone stand-in. */
    const val PROPERTY_PHONE_DIR = "cyrizo.phone.dir"

    /** A block larger than this is a broken peer, not a shell answer. */
    private const val MAX_BLOCK = 64 * 1024 * 1024

    fun writeBlock(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    fun readBlock(input: DataInputStream): ByteArray {
        val size = input.readInt()
        if (size < 0 || size > MAX_BLOCK) throw IOException("Bad block size $size")
        return ByteArray(size).also { input.readFully(it) }
    }

    /** The pairing proof: the code never crosses the wire, only its HMAC over the phone's nonce and the key. */
    fun pairingProof(code: String, nonce: ByteArray, publicKey: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(code.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        mac.update(nonce)
        return mac.doFinal(publicKey)
    }

    /** Where the phone stand-in advertises the port of a service type; null when no phone folder is set. */
    fun serviceFile(serviceType: String): File? =
        System.getProperty(PROPERTY_PHONE_DIR)?.takeIf { it.isNotBlank() }?.let { File(File(it, "mdns"), serviceType) }
}
