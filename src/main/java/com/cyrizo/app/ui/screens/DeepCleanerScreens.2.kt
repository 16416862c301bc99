package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.cleaner.CorpseCandidate
import com.cyrizo.app.core.cleaner.DeepCleanerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scan the tree for corpses and pre-select all junk. */
internal fun runScan(
    scope: CoroutineScope,
    context: Context,
    isScanning: MutableState<Boolean>,
    foundCorpses: MutableState<List<CorpseCandidate>>,
    selected: MutableState<Set<Uri>>,
    treeUri: Uri,
) {
    scope.launch {
        isScanning.value = true
        val results = DeepCleanerEngine.scanCorpses(context, treeUri)
        foundCorpses.value = results
        // Pre-select all non-keepers
        selected.value = results.filter { !it.isKeeper }.map { it.uri }.toSet()
        // Cleared only after both the results and the selection are set.
        isScanning.value = false
    }
}

// Launches the corpse finder action on the selected URIs.
internal val StatusMessage = { scope: CoroutineScope,
    onStatusMessage: (StatusMessage?) -> Unit,
    selectedUris: MutableState<Set<Uri>>,
    context: Context,
    treeUri: MutableState<Uri>,
    isScanning: MutableState<Boolean>,
    foundCorpses: MutableState<List<CorpseCandidate>> ->
    scope.launch {
        // The launched Job is dropped; the trailing Unit makes this lambda return Unit.
        corpseFinderAction(
            onStatusMessage = onStatusMessage,
            selectedUris = selectedUris,
            context = context,
            treeUri = treeUri,
            scope = scope,
            isScanning = isScanning,
            corpses = foundCorpses,
        )
    }
    Unit
}
