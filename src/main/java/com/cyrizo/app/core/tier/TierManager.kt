package com.cyrizo.app.core.tier

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists and exposes the user's currently active tier. Persistence survives
 * process death via a plain SharedPreferences key.
 */
object TierManager {

    private const val PREFS_NAME = "cyrizo_tier"
    private const val KEY_TIER = "active_tier"

    private val _activeTier = MutableStateFlow(CyriZoTier.FREE)
    val activeTier: StateFlow<CyriZoTier> = _activeTier.asStateFlow()

    /** Returns a Direct Boot-compatible SharedPreferences instance. */
    private fun prefs(context: Context): SharedPreferences {
        // Device-protected storage is readable before the first unlock, so the tier can load
        // during Direct Boot.
        val deviceContext = context.createDeviceProtectedStorageContext()
        // Migrate legacy data if device is fully unlocked/decrypted
        val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
        // Data can only be moved out of credential storage after unlock. Any failure is swallowed,
        // and the read below still runs.
        if (um?.isUserUnlocked == true) {
            runCatching {
                deviceContext.moveSharedPreferencesFrom(context, PREFS_NAME)
            }
        }
        return deviceContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Loads the persisted tier into memory, falling back to [CyriZoTier.FREE].
     */
    fun init(context: Context) {
        val savedName = prefs(context).getString(KEY_TIER, CyriZoTier.FREE.name)
        // An unknown or renamed stored name falls back to FREE instead of throwing as valueOf
        // would.
        _activeTier.value = CyriZoTier.entries.firstOrNull { it.name == savedName }
            ?: CyriZoTier.FREE
    }

    fun setTier(context: Context, tier: CyriZoTier) {
        // Memory is updated first. The disk write through apply is asynchronous.
        _activeTier.value = tier
        prefs(context).edit().putString(KEY_TIER, tier.name).apply()
    }

    /**
     * Tiers are listed by name, so any tier added above PRO must also be added here.
     */
    fun isProOrHigher(): Boolean =
        _activeTier.value == CyriZoTier.PRO || _activeTier.value == CyriZoTier.MAX

    fun isMax(): Boolean = _activeTier.value == CyriZoTier.MAX
}
