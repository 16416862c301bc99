package com.cyrizo.app.ui.screens

import android.content.Context

/**
 * Undo / Restore Log persistence.
 *
 * Keeps the set of frozen package names in shared preferences so they can
 * be listed and restored later.
 */
object MaxUndoLogStore {
    private const val PREFS = "cyrizo_max_undo"
    private const val KEY_FROZEN = "frozen_packages"

    /**
     * A set, so recording a package twice keeps one entry.
     */
    fun recordFrozen(context: Context, pkg: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copy before editing, since the set returned by getStringSet must not be modified in
        // place.
        val cur = prefs.getStringSet(KEY_FROZEN, emptySet())?.toMutableSet()
            ?: mutableSetOf()
        cur += pkg
        // Read-modify-write is not atomic, so concurrent calls may drop an update; apply()
        // persists asynchronously.
        prefs.edit().putStringSet(KEY_FROZEN, cur).apply()
    }

    fun removeFrozen(context: Context, pkg: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cur = prefs.getStringSet(KEY_FROZEN, emptySet())?.toMutableSet()
            ?: mutableSetOf()
        cur -= pkg
        prefs.edit().putStringSet(KEY_FROZEN, cur).apply()
    }

    fun listLogged(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_FROZEN, emptySet())?.toSet() ?: emptySet()
    }
}
