/*
 * Persists auto-clean settings in a private SharedPreferences file and keeps the background job in
 * step with them. load rebuilds settings from stored keys with defaults, save writes every field
 * and then schedules or cancels AutoCleanWorker by the enabled flag, and recordRun overwrites only
 * the last-run text with a timestamped summary.
 */
package com.cyrizo.app.core.cleaner

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AutoCleanConfig {

    private const val PREFS = "cyrizo_autoclean"

    /**
     * An unknown or missing cadence name falls back to WEEKLY; absent keys give disabled, a 15
     * percent threshold and cache trim on.
     */
    fun load(context: Context): AutoCleanSettings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return AutoCleanSettings(
            enabled = p.getBoolean("enabled", false),
            cadence = AutoCleanCadence.entries.firstOrNull { it.name == p.getString("cadence", AutoCleanCadence.WEEKLY.name) }
                ?: AutoCleanCadence.WEEKLY,
            minFreePercentThreshold = p.getInt("min_free_pct", 15),
            includeMaxCacheTrim = p.getBoolean("include_max_cache", true),
            lastRunSummary = p.getString("last_run", "Never run yet") ?: "Never run yet"
        )
    }

    fun save(context: Context, settings: AutoCleanSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", settings.enabled)
            .putString("cadence", settings.cadence.name)
            .putInt("min_free_pct", settings.minFreePercentThreshold)
            .putBoolean("include_max_cache", settings.includeMaxCacheTrim)
            .putString("last_run", settings.lastRunSummary)
            .apply()
        // Scheduling follows the write, so a disabled setting cancels any periodic run already
        // queued.
        if (settings.enabled) {
            AutoCleanWorker.schedule(context, settings.cadence)
        } else {
            AutoCleanWorker.cancel(context)
        }
    }

    fun recordRun(context: Context, summary: String) {
        val ts = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date())
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("last_run", "$ts — $summary")
            .apply()
    }
}
