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

class SqueezeItemAction(
    private val context: Context,
    private val item: SqueezeCandidate,
    private val trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val onStatusMessage: (String) -> Unit,
    private val totalSavedBytes: MutableState<Long>,
    private val pendingTrashUris: MutableState<List<Uri>>,
) {
    suspend operator fun invoke() {
        val (newUri, saved) = SmartPhotoEngine.squeezePhoto(context, item)
        // MediaStore.createTrashRequest exists only from Android 11 (API 30); a null copy, no
        // positive saving, or an older device all end in the status message.
        if (newUri != null && saved > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            totalSavedBytes.value = saved
            // Set before the prompt launches, so the screen's launcher result knows which original
            // went to the trash.
            pendingTrashUris.value = listOf(item.uri)
            // The true flag asks to trash the original rather than restore it.
            val pi = MediaStore.createTrashRequest(
                context.contentResolver,
                listOf(item.uri),
                true,
            )
            // Ask the OS to confirm moving the original to Trash.
            trashLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
        } else if (newUri != null && saved > 0) {
            // Before Android 11 the smaller copy is kept beside the original, as in the batch squeeze.
            onStatusMessage("Squeezed copy saved (${formatBytes(saved)} smaller)")
        } else {
            onStatusMessage("Already well-compressed (${item.displayName})")
        }
    }
}
