/*
 * Keeps per-package auto-stop state in one preferences file in device-protected storage: a policy,
 * a list of recent strike times, a disclaimer flag and a set of packages whose networking was
 * paused. recordStrike reads the policy and strikes within seven days, adding a new strike only
 * once per 15-minute episode. It returns a StrikeOutcome saying whether to freeze but does not
 * freeze anything itself. Freezing, unfreezing and network pausing run shell commands through
 * MaxEngineManager.runShellSync. Each successful network pause is recorded so
 * restoreAllTemporarilyPausedNetworks can re-enable every recorded package later and then clear
 * the set.
 */
package com.cyrizo.app.core.watchdog

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.UserManager
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.max.engine.MaxEngineManager

/** Manages all Auto-Stop logic: policies, strikes, disclaimers, and safety checks. */
object StopRulesEngine {
    private const val PREFS_NAME = "cyrizo_stop_rules"
    private const val KEY_DISCLAIMER_ACCEPTED = "auto_stop_disclaimer_accepted"
    // Use a separate Set to track apps whose networking we temporarily paused during heat cooldown
    private const val KEY_PAUSED_NET_PKGS = "temporarily_paused_net_pkgs"
    /**
     * 604,800,000 ms; strike times older than this are ignored when counting.
     */
    private const val SEVEN_DAYS_MS = 7 * 24 * 60 * 60 * 1000L
    /**
     * 900,000 ms; a strike arriving sooner than this after the newest stored strike is not stored.
     */
    private const val EPISODE_GAP_MS = 15 * 60 * 1000L

    private val KNOWN_BACKUP_PKGS = setOf(
        "com.google.android.apps.photos", "com.android.vending", "com.google.android.gms",
        "com.microsoft.skydrive", "com.dropbox.android", "com.samsung.android.scloud",
        "com.amazon.clouddrive.photos"
    )

    /**
     * Every call resolves the device-protected context, so values stay readable before first
     * unlock; once the user is unlocked it also tries to move any copy from normal storage, and
     * runCatching swallows a failed move.
     */
    private fun prefs(context: Context): SharedPreferences {
        val deCtx = context.createDeviceProtectedStorageContext()
        val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
        if (um?.isUserUnlocked == true) {
            runCatching {
                deCtx.moveSharedPreferencesFrom(context, PREFS_NAME)
            }
        }
        return deCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isDisclaimerAccepted(context: Context): Boolean = prefs(context).getBoolean(KEY_DISCLAIMER_ACCEPTED, false)

    fun setDisclaimerAccepted(context: Context, accepted: Boolean) {
        prefs(context).edit().putBoolean(KEY_DISCLAIMER_ACCEPTED, accepted).apply()
    }

    fun getPolicy(context: Context, pkg: String): AppStrikePolicy {
        // A missing value, or one that matches no enum name, falls back to DEFAULT_3_STRIKES.
        val raw = prefs(context).getString("policy_$pkg", null) ?: return AppStrikePolicy.DEFAULT_3_STRIKES
        return AppStrikePolicy.entries.find { it.name == raw } ?: AppStrikePolicy.DEFAULT_3_STRIKES
    }

    fun setPolicy(context: Context, pkg: String, policy: AppStrikePolicy) {
        prefs(context).edit().putString("policy_$pkg", policy.name).apply()
        
        // Both EXEMPT and the two strike-counting policies unsuspend the app at once, while
        // KEEP_FROZEN only stores the policy and leaves the app as it is.
        if (policy == AppStrikePolicy.EXEMPT) {
            WatchdogConfig.addAllowedCulprit(context, pkg)
            unfreezeApp(pkg)
        } else if (policy == AppStrikePolicy.DEFAULT_3_STRIKES || policy == AppStrikePolicy.FIRST_OFFENCE_STOP) {
            WatchdogConfig.removeAllowedCulprit(context, pkg)
            unfreezeApp(pkg)
        }
        AppLogger.i(AppLogger.Category.MAX, "USER_ACTION policy for $pkg -> ${policy.name}")
    }

    fun isStockProtectedApp(context: Context, pkg: String): Boolean {
        // Any package whose name contains "cyrizo" counts as protected. If the package lookup
        // fails, it is treated as not protected.
        if (pkg.contains("cyrizo")) return true
        return try {
            val info = context.packageManager.getApplicationInfo(pkg, 0)
            (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || 
            (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (e: Throwable) { false }
    }

    fun isKnownBackupApp(pkg: String): Boolean = KNOWN_BACKUP_PKGS.contains(pkg)

    fun recordStrike(context: Context, pkg: String, reason: String): StrikeOutcome {
        val policy = getPolicy(context, pkg)
        val stockProtected = isStockProtectedApp(context, pkg)
        val knownBackup = isKnownBackupApp(pkg)
        if (policy == AppStrikePolicy.EXEMPT) return StrikeOutcome(0, false, stockProtected, knownBackup, policy)
        
        val p = prefs(context)
        val now = System.currentTimeMillis()
        val key = "strikes_$pkg"
        // Strikes are stored as comma-separated epoch milliseconds; pieces that do not parse are
        // dropped, and expired ones are pruned in memory, reaching storage only when a new strike
        // is written.
        val existing = p.getString(key, "")?.split(",")?.mapNotNull { it.toLongOrNull() }?.filter { now - it <= SEVEN_DAYS_MS }?.toMutableList() ?: mutableListOf()
        // Zero when there are no strikes, so the first strike always passes the gap check below.
        val lastTs = if (existing.isEmpty()) 0L else existing.maxOrNull() ?: 0L
        
        // Example: strikes at 10:00 and 10:10 differ by 10 minutes, so the second is not stored
        // and the count stays 1; a call at 10:20 is stored, giving 2.
        if (now - lastTs >= EPISODE_GAP_MS) {
            existing.add(now)
            p.edit().putString(key, existing.joinToString(",")).apply()
            AppLogger.w(AppLogger.Category.MAX, "APP_EVENT strike #${existing.size} for $pkg: $reason")
        }

        val count = existing.size
        // Stock-protected apps never freeze, whatever the policy. Under DEFAULT_3_STRIKES, two
        // stored strikes give false and a third episode gives true; KEEP_FROZEN gives true even
        // with no strikes.
        val shouldFreeze = if (stockProtected) false else when (policy) {
            AppStrikePolicy.DEFAULT_3_STRIKES -> count >= 3
            AppStrikePolicy.FIRST_OFFENCE_STOP -> count >= 1
            AppStrikePolicy.KEEP_FROZEN -> true
            AppStrikePolicy.EXEMPT -> false
        }
        return StrikeOutcome(count, shouldFreeze, stockProtected, knownBackup, policy)
    }

    fun clearStrikes(context: Context, pkg: String) = prefs(context).edit().remove("strikes_$pkg").apply()

    /**
     * Both commands always run, and the result is true if either one succeeded.
     */
    fun freezeApp(pkg: String): Boolean {
        val stop = MaxEngineManager.runShellSync("am force-stop $pkg")
        val susp = MaxEngineManager.runShellSync("pm suspend $pkg")
        AppLogger.w(AppLogger.Category.MAX, "APP_EVENT freezeApp($pkg): stop=${stop.success} suspend=${susp.success}")
        return stop.success || susp.success
    }

    /**
     * Only the pm unsuspend result decides the return value; the outcome of pm enable is ignored.
     */
    fun unfreezeApp(pkg: String): Boolean {
        val unsusp = MaxEngineManager.runShellSync("pm unsuspend $pkg")
        MaxEngineManager.runShellSync("pm enable $pkg")
        AppLogger.i(AppLogger.Category.MAX, "USER_ACTION unfreezeApp($pkg): ok=${unsusp.success}")
        return unsusp.success
    }

    fun pauseAppNetworkTemporarily(context: Context, pkg: String): Boolean {
        // Enable the chain3 firewall chain before blocking the package
        MaxEngineManager.runShellSync("cmd connectivity set-chain3-enabled true")
        val res = MaxEngineManager.runShellSync("cmd connectivity set-package-networking-enabled false $pkg")
        if (res.success) {
            // The stored set is copied before it is changed, because a set returned by
            // SharedPreferences must not be modified in place.
            val set = (prefs(context).getStringSet(KEY_PAUSED_NET_PKGS, emptySet())?.toMutableSet() ?: mutableSetOf())
            set.add(pkg)
            prefs(context).edit().putStringSet(KEY_PAUSED_NET_PKGS, set).apply()
            AppLogger.w(AppLogger.Category.MAX, "APP_EVENT paused network temporarily for $pkg during overheat")
        }
        return res.success
    }

    fun restoreAllTemporarilyPausedNetworks(context: Context) {
        val set = prefs(context).getStringSet(KEY_PAUSED_NET_PKGS, emptySet())?.toSet() ?: emptySet()
        if (set.isEmpty()) return
        // Restore results are not checked, and the recorded set is removed even if a command
        // fails.
        for (pkg in set) {
            MaxEngineManager.runShellSync("cmd connectivity set-package-networking-enabled true $pkg")
            AppLogger.i(AppLogger.Category.MAX, "Restored temporary network pause for $pkg after cooldown")
        }
        prefs(context).edit().remove(KEY_PAUSED_NET_PKGS).apply()
    }
}
