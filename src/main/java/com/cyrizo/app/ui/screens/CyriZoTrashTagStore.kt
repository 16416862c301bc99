/*
 * Stores a tool name for each URI in private shared preferences, keyed by the URI's string form,
 * and reads it back later.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri

object CyriZoTrashTagStore {
    private const val PREFS = "cyrizo_trash_tags"

    /**
     * Tagging the same URI again overwrites the earlier name, and apply() writes the change
     * asynchronously.
     */
    fun tag(context: Context, uri: Uri, toolName: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(uri.toString(), toolName)
            .apply()
    }

    /**
     * A URI that was never tagged gets "CyriZo Cleaner" as its name.
     */
    fun lookup(context: Context, uri: Uri): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(uri.toString(), "CyriZo Cleaner")
            ?: "CyriZo Cleaner"
}
