// Stand-in for moe.shizuku.manager.adb.AdbKey (the Wireless Debugging client library no registry serves): the app's
// RSA key pair, made once and kept in a PreferenceAdbKeyStore; the phone records its public half when pairing and later
// checks the signature over its connect challenge.
package moe.shizuku.manager.adb

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec

class AdbKey(private val adbKeyStore: PreferenceAdbKeyStore, val name: String) {

    private val privateKey: PrivateKey

    /** The public key, X.509-encoded, as the phone stores it. */
    val publicKeyBytes: ByteArray

    init {
        val keyFactory = KeyFactory.getInstance("RSA")
        val stored = adbKeyStore.get()?.let { bytes ->
            runCatching { keyFactory.generatePrivate(PKCS8EncodedKeySpec(bytes)) as RSAPrivateCrtKey }.getOrNull()
        }
        // A missing or unreadable key is replaced by a new one, which has to be paired again.
        privateKey = stored ?: KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
            .generateKeyPair().private.also { adbKeyStore.put(it.encoded) }
        val crt = privateKey as RSAPrivateCrtKey
        publicKeyBytes = keyFactory.generatePublic(RSAPublicKeySpec(crt.modulus, crt.publicExponent)).encoded
    }

    /** Signs the phone's challenge, which proves this device holds the paired key. */
    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA").run {
            initSign(privateKey)
            update(data)
            sign()
        }
}
