package com.cyrizo.app.ui.screens

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.cyrizo.app.core.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CyriZoTrashManager {

    /**
     * Permanently deletes every item the CyriZo trash lists, leaving other apps' trashed files
     * alone. Returns true when at least one file went, so the screen reloads only after a change.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun emptyCyriZoTrash(context: Context): Boolean = withContext(Dispatchers.IO) {
        // MATCH_INCLUDE lets the delete reach rows that sit in the trash.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }
        var deleted = 0
        loadTrashed(context).forEach { item ->
            // A file the system refuses (another owner, already purged) is skipped and the rest go on.
            runCatching { deleted += context.contentResolver.delete(item.uri, args) }
                .onFailure { AppLogger.w(AppLogger.Category.CLEANER, "Trash purge skipped ${item.displayName}: ${it.message}") }
        }
        deleted > 0
    }
}
