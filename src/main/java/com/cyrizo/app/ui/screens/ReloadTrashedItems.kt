package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

// Reloads the trashed items after a restore and publishes them to the screen state.
internal suspend fun reloadTrashedItems(
    context: Context,
    items: MutableState<List<TrashedMediaItem>>
) {
    // Writing value notifies Compose readers of this state to recompose.
    items.value = loadTrashed(context)
}
