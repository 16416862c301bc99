/*
 * Squeezes up to 20 candidate photos in turn, then asks the system to trash the originals that
 * gained a smaller copy. Results land in caller-owned states, and the busy flag clears before any
 * trash prompt appears.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.cleaner.SmartPhotoEngine
import com.cyrizo.app.core.cleaner.SqueezeCandidate
import com.cyrizo.app.ui.components.formatBytes

internal suspend fun squeezeAndTrash(
    context: Context,
    trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    onStatusMessage: (String) -> Unit,
    squeezing: MutableState<Boolean>,
    candidates: MutableState<List<SqueezeCandidate>>,
    totalSavedBytes: MutableState<Long>,
    pendingTrashUris: MutableState<List<Uri>>,
) {
    squeezing.value = true
    var totalSaved = 0L
    val trashedUris = mutableListOf<Uri>()

    for (candidate in candidates.value.take(20)) {
        val (newUri, saved) = SmartPhotoEngine.squeezePhoto(context, candidate)
        // Only a stored copy that is actually smaller counts, so a failed or non-shrinking result
        // keeps its original out of the trash list.
        if (newUri != null && saved > 0L) {
            totalSaved += saved
            trashedUris += candidate.uri
        }
    }

    totalSavedBytes.value = totalSaved
    pendingTrashUris.value = trashedUris
    squeezing.value = false

    // createTrashRequest needs API 30. On older devices, or when nothing shrank, the originals
    // stay and only a message with the saved total (possibly 0 bytes) is shown.
    if (trashedUris.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val pendingIntent = MediaStore.createTrashRequest(context.contentResolver, trashedUris, true)
        trashLauncher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
    } else {
        onStatusMessage("Squeezed copies saved (${formatBytes(totalSaved)} smaller)")
    }
}
