package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.cleaner.DeepCleanerEngine
import com.cyrizo.app.core.cleaner.QuarantinedFile
import com.cyrizo.app.core.cleaner.SafetyLevel
import com.cyrizo.app.core.cleaner.SystemCleanerItem
import com.cyrizo.app.core.cleaner.SystemFilterType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the system cleaner screen, the scan routine that fills its
// lists, and the launcher for the clean action.

private var MutableState<Uri?>.systemCleanerTreeUri: Uri?
    get() = value
    set(newValue) { value = newValue }

/**
 * Each accessor only renames the state's value, so writes still notify Compose readers.
 */
private var MutableState<Set<SystemFilterType>>.systemCleanerEnabledFilters: Set<SystemFilterType>
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Boolean>.systemCleanerIsScanning: Boolean
    get() = value
    set(newValue) { value = newValue }

private var MutableState<List<SystemCleanerItem>>.systemCleanerItemsList: List<SystemCleanerItem>
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Set<Uri>>.systemCleanerSelectedUris: Set<Uri>
    get() = value
    set(newValue) { value = newValue }

private var MutableState<List<QuarantinedFile>>.systemCleanerUndoTrash: List<QuarantinedFile>
    get() = value
    set(newValue) { value = newValue }

/**
 * Reads the enabled filters once, when the coroutine starts, so filter changes made during a scan
 * apply only to the next scan.
 */
private fun runScan(
    scope: CoroutineScope,
    context: Context,
    isScanning: MutableState<Boolean>,
    enabledFilters: MutableState<Set<SystemFilterType>>,
    items: MutableState<List<SystemCleanerItem>>,
    selectedUris: MutableState<Set<Uri>>,
    treeUri: Uri
) {
    scope.launch {
        isScanning.systemCleanerIsScanning = true
        val results = DeepCleanerEngine.scanSystemJunk(context, treeUri, enabledFilters.systemCleanerEnabledFilters)
        // The list is replaced before the selection, so the selected URIs always come from the
        // current results; earlier selections are dropped, not merged.
        items.systemCleanerItemsList = results
        // Pre-select all SAFE items
        selectedUris.systemCleanerSelectedUris = results.filter { it.filterType.safety == SafetyLevel.SAFE }.map { it.uri }.toSet()
        // Cleared only after the scan returns and both lists are set.
        isScanning.systemCleanerIsScanning = false
    }
}

// Starts the clean of the selected items in a coroutine on the screen's scope.
private fun launchSystemCleaner(
    scope: CoroutineScope,
    onStatusMessage: (String) -> Unit,
    treeUri: MutableState<Uri?>,
    items: MutableState<List<SystemCleanerItem>>,
    selectedUris: MutableState<Set<Uri>>,
    context: Context,
    undoTrash: MutableState<List<QuarantinedFile>>,
    isScanning: MutableState<Boolean>,
    enabledFilters: MutableState<Set<SystemFilterType>>
) {
    // Returns at once; the clean runs in the launched coroutine.
    scope.launch {
        cleanSelectedSystemItems(
            onStatusMessage, treeUri, items, selectedUris, context, undoTrash, scope, isScanning, enabledFilters
        )
    }
}
