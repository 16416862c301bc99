package com.cyrizo.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.cyrizo.app.core.cleaner.ScannedMediaFile
import com.cyrizo.app.core.cleaner.StorageScanner
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers for the quick swipe deck: loading, deciding, previewing, undoing and trashing files.

// Action handlers for the quick swipe screen
private fun loadDeck(
    scope: CoroutineScope,
    context: Context,
    isScanningState: MutableState<Boolean>,
    deckState: MutableState<List<ScannedMediaFile>>,
    currentIndexState: MutableIntState,
    trashQueueState: MutableState<List<ScannedMediaFile>>,
    swipeHistoryState: MutableState<List<Boolean>>,
    dragOffsetXState: MutableFloatState,
) {
    scope.launch {
        isScanningState.value = true
        // 1024L * 1024 is 1,048,576.
        val scannedMedia = StorageScanner.scanLargeFiles(context, 1024L * 1024, 80)
        deckState.value = scannedMedia
        // Index, queue and history are reset together so undo never reaches into the previous
        // deck.
        currentIndexState.intValue = 0
        trashQueueState.value = emptyList()
        swipeHistoryState.value = emptyList()
        dragOffsetXState.floatValue = 0f
        isScanningState.value = false
    }
}

private fun onTrashResult(
    onStatusMessage: (String) -> Unit,
    trashQueueState: MutableState<List<ScannedMediaFile>>,
    scope: CoroutineScope,
    context: Context,
    isScanningState: MutableState<Boolean>,
    deckState: MutableState<List<ScannedMediaFile>>,
    currentIndexState: MutableIntState,
    swipeHistoryState: MutableState<List<Boolean>>,
    dragOffsetXState: MutableFloatState,
    res: ActivityResult,
) {
    // A cancelled or refused request leaves the queue and deck untouched, so the user can retry.
    if (res.resultCode == Activity.RESULT_OK) {
        // Read the count before loadDeck clears the queue.
        val count = trashQueueState.value.size
        onStatusMessage("Moved $count file(s) safely to Android 30-day Trash")
        loadDeck(
            scope,
            context,
            isScanningState,
            deckState,
            currentIndexState,
            trashQueueState,
            swipeHistoryState,
            dragOffsetXState,
        )
    }
}

private fun recordDecision(
    deckState: MutableState<List<ScannedMediaFile>>,
    currentIndexState: MutableIntState,
    trashQueueState: MutableState<List<ScannedMediaFile>>,
    feedbackBannerState: MutableState<Pair<String, Color>?>,
    swipeHistoryState: MutableState<List<Boolean>>,
    dragOffsetXState: MutableFloatState,
    queueForTrash: Boolean,
) {
    // Once the index passes the last card, further swipes are ignored.
    val file = deckState.value.getOrNull(currentIndexState.intValue) ?: return
    if (queueForTrash) {
        trashQueueState.value = trashQueueState.value + file
        feedbackBannerState.value = Pair("✕  QUEUED FOR TRASH", OneUiColors.statusCritical)
    } else {
        feedbackBannerState.value = Pair("✓  KEPT", OneUiColors.statusNominal)
    }
    // One history entry per decision keeps the history length equal to the current index, which
    // undo relies on.
    swipeHistoryState.value = swipeHistoryState.value + queueForTrash
    // The index may equal the deck size, which means every card has been decided.
    currentIndexState.intValue += 1
    dragOffsetXState.floatValue = 0f
}

private fun openMediaPreview(
    context: Context,
    onStatusMessage: (String) -> Unit,
    fileToPreview: ScannedMediaFile,
) {
    // A missing viewer app throws from startActivity. It is reported as a status message instead
    // of crashing.
    runCatching {
        // Guess a MIME type from the extension when the file has none
        val mime =
            if (fileToPreview.mimeType.isBlank()) {
                when {
                    fileToPreview.displayName.endsWith(".mp4", ignoreCase = true) || fileToPreview.displayName.endsWith(".mkv", ignoreCase = true) -> "video/*"
                    fileToPreview.displayName.endsWith(".jpg", ignoreCase = true) || fileToPreview.displayName.endsWith(".png", ignoreCase = true) || fileToPreview.displayName.endsWith(".webp", ignoreCase = true) -> "image/*"
                    else -> "*/*"
                }
            } else {
                fileToPreview.mimeType
            }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(fileToPreview.uri, mime)
        // Lets the viewing app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }.onFailure {
        onStatusMessage("No app available to preview ${fileToPreview.displayName}")
    }
}

private fun undoLastSwipe(
    swipeHistoryState: MutableState<List<Boolean>>,
    currentIndexState: MutableIntState,
    trashQueueState: MutableState<List<ScannedMediaFile>>,
    dragOffsetXState: MutableFloatState,
) {
    // Nothing to undo at the first card or with empty history.
    if (swipeHistoryState.value.isEmpty() || currentIndexState.intValue == 0) return
    val wasMarkedForTrash = swipeHistoryState.value.last()
    swipeHistoryState.value = swipeHistoryState.value.dropLast(1)
    // Trash-queue entries are appended in the same order as the true entries in the history, so
    // dropping the last queued file undoes exactly this swipe.
    if (wasMarkedForTrash && trashQueueState.value.isNotEmpty()) {
        trashQueueState.value = trashQueueState.value.dropLast(1)
    }
    currentIndexState.intValue = (currentIndexState.intValue - 1).coerceAtLeast(0)
    dragOffsetXState.floatValue = 0f
}

private fun onPreviewClick(
    currentFile: ScannedMediaFile,
    context: Context,
    onStatusMessage: (String) -> Unit,
) {
    openMediaPreview(context, onStatusMessage, currentFile)
}

private fun onEmptyTrashClick(
    context: Context,
    trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    onStatusMessage: (String) -> Unit,
    trashQueueState: MutableState<List<ScannedMediaFile>>,
    scope: CoroutineScope,
    isScanningState: MutableState<Boolean>,
    deckState: MutableState<List<ScannedMediaFile>>,
    currentIndexState: MutableIntState,
    swipeHistoryState: MutableState<List<Boolean>>,
    dragOffsetXState: MutableFloatState,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val targets = trashQueueState.value.map { it.uri }
        // The final true asks to move the files to trash rather than restore them. The user must
        // approve through the launched system dialog.
        val pi = MediaStore.createTrashRequest(context.contentResolver, targets, true)
        trashLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
    } else {
        // Fallback
        trashQueueState.value.forEach { context.contentResolver.delete(it.uri, null, null) }
        // The size is read before loadDeck clears the queue, so it reports the files just removed.
        onStatusMessage("Removed ${trashQueueState.value.size} file(s)")
        loadDeck(
            scope,
            context,
            isScanningState,
            deckState,
            currentIndexState,
            trashQueueState,
            swipeHistoryState,
            dragOffsetXState,
        )
    }
}
