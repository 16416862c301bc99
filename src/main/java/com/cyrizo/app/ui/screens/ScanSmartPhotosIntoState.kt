/*
 * Runs the smart photo scan and publishes its results through a Compose state holder.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.cleaner.SmartPhotoEngine
import com.cyrizo.app.core.cleaner.SmartPhotoItem

internal suspend fun scanSmartPhotosIntoState(
    context: Context,
    items: MutableState<List<SmartPhotoItem>>
) {
    // Set only after the scan returns, replacing prior results; an exception leaves them
    // unchanged.
    items.value = SmartPhotoEngine.scanSmartPhotos(context)
}
