// Stand-in for moe.shizuku.manager.adb.PreferenceAdbKeyStore (the Wireless Debugging client library no registry
// serves): keeps the ADB private key in the given SharedPreferences, Base64-encoded.
package moe.shizuku.manager.adb

import android.content.SharedPreferences
import android.util.Base64

class PreferenceAdbKeyStore(private val preference: SharedPreferences) {

    fun put(bytes: ByteArray) {
        // commit, not apply: the key must be on disk before the phone records its public half.
        preference.edit().putString(KEY, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
    }

    fun get(): ByteArray? {
        val encoded = preference.getString(KEY, null) ?: return null
        return runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
    }

    private companion object {
        const val KEY = "adbkey"
    }
}
