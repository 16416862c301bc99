/*
 * Quarantines and deletes each selected system-cleaner item, resolving its parent folder inside
 * the granted document tree. It then keeps the quarantined records for Undo, reports a count and
 * rescans the tree. The scope parameter is used only to start that rescan.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import com.cyrizo.app.core.cleaner.DeepCleanerEngine
import com.cyrizo.app.core.cleaner.QuarantinedFile
import com.cyrizo.app.core.cleaner.SystemCleanerItem
import com.cyrizo.app.core.cleaner.SystemFilterType
import kotlinx.coroutines.CoroutineScope

internal suspend fun cleanSelectedSystemItems(
    onStatusMessage: (String) -> Unit,
    treeUri: MutableState<Uri?>,
    items: MutableState<List<SystemCleanerItem>>,
    selectedUris: MutableState<Set<Uri>>,
    context: Context,
    undoTrash: MutableState<List<QuarantinedFile>>,
    scope: CoroutineScope,
    isScanning: MutableState<Boolean>,
    enabledFilters: MutableState<Set<SystemFilterType>>,
) {
    // With no tree granted, nothing is cleaned, no message is shown and no rescan runs.
    val targetTree = treeUri.value ?: return
    val newlyQuarantined = mutableListOf<QuarantinedFile>()
    var cleaned = 0
    val root = DocumentFile.fromTreeUri(context, targetTree)
    // Each folder is looked up once, however many of its items are cleaned.
    val parents = mutableMapOf<String, Uri>()
    items.value
        .filter { it.uri in selectedUris.value }
        .forEach { item ->
            // The item's own folder under the tree, so Undo puts it back where it was found.
            val parent = parents.getOrPut(item.parentPath) {
                item.parentPath.split('/').filter { it.isNotEmpty() }
                    .fold(root) { dir, name -> dir?.findFile(name) }?.uri ?: targetTree
            }
            val q = DeepCleanerEngine.quarantineAndDeleteFile(context, item.uri, item.name, parent)
            if (q != null) newlyQuarantined.add(q)
            // The count includes items for which quarantine returned null.
            cleaned += 1
        }
    // The Undo list is replaced only when something was quarantined; otherwise the earlier list
    // stays.
    if (newlyQuarantined.isNotEmpty()) undoTrash.value = newlyQuarantined
    onStatusMessage("Cleaned $cleaned item(s) — tap Undo to restore files")
    runScan(scope, context, isScanning, enabledFilters, items, selectedUris, targetTree)
}
