package com.cyrizo.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.DeepCleanerEngine
import com.cyrizo.app.core.cleaner.SystemCleanerItem
import com.cyrizo.app.core.cleaner.SystemFilterType
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens

@Composable
fun SystemCleanerScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Tracking state variables
    val treeUri = remember { mutableStateOf(DeepCleanerEngine.getSavedTreeUri(context)) }
    // Only these four filters are on when the screen first opens.
    val enabledFilters = remember { mutableStateOf(setOf(
        SystemFilterType.EMPTY_FOLDERS,
        SystemFilterType.LEFTOVER_APKS,
        SystemFilterType.TEMP_FILES,
        SystemFilterType.THUMBNAILS
    )) }
    val isScanning = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<SystemCleanerItem>>(emptyList()) }
    val selectedUris = remember { mutableStateOf<Set<Uri>>(emptySet()) }
    val undoTrash = remember { mutableStateOf<List<SystemCleanerItem>>(emptyList()) }

    val pickFolderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            try {
                // Read and write are both requested so the grant can outlive the process and the
                // scan and clean steps keep access to the tree.
                context.contentResolver.takePersistableUriPermission(uri, takeFlags)
            } catch (t: Throwable) {
                // The grant may not be persistable; the folder is still usable for this session
            }
            // Saved before updating state so the same folder is restored on the next launch.
            DeepCleanerEngine.saveTreeUri(context, uri)
            treeUri.value = uri
            runScan(scope, context, isScanning, enabledFilters, items, selectedUris, uri)
        }
    }

    // Read here so the effect below restarts whenever the folder or the filter set changes.
    val currentUri = treeUri.value
    val filterState = enabledFilters.value

    // Rescans on first composition when a folder is already saved, and again on each folder or
    // filter change; nothing runs until a folder exists.
    LaunchedEffect(currentUri, filterState) {
        val saved = treeUri.value
        if (saved != null) {
            runScan(scope, context, isScanning, enabledFilters, items, selectedUris, saved)
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                pickerCard(
                    pickFolderLauncher = pickFolderLauncher,
                    scope = scope,
                    context = context,
                    onStatusMessage = onStatusMessage,
                    treeUri = treeUri,
                    undoTrash = undoTrash,
                    isScanning = isScanning,
                    enabledFilters = enabledFilters,
                    items = items,
                    selectedUris = selectedUris
                )
            }

            item {
                filterCard(
                    enabledFilters = enabledFilters
                )
            }

            // The scanning label wins over results; the empty label needs a chosen folder, so no
            // "nothing found" shows before one is picked.
            if (isScanning.value) {
                item {
                    scanningLabel()
                }
            } else if (treeUri.value != null && items.value.isEmpty()) {
                item {
                    emptyLabel()
                }
            } else if (items.value.isNotEmpty()) {
                item {
                    itemsHeader(items)
                }
                // Keys must be unique, and keying on the URI keeps row identity stable across
                // rescans.
                items(items.value, key = { it.uri.toString() }) { cleanerItem ->
                    systemItemRow(cleanerItem, selectedUris)
                }
            }
        }

        // Shown only when something is selected and a folder is set, since cleaning works inside
        // that tree.
        if (selectedUris.value.isNotEmpty() && treeUri.value != null) {
            Button(
                onClick = {
                    cleanSelectedItems(
                        scope = scope,
                        onStatusMessage = onStatusMessage,
                        treeUri = treeUri,
                        items = items,
                        selectedUris = selectedUris,
                        context = context,
                        undoTrash = undoTrash,
                        isScanning = isScanning,
                        enabledFilters = enabledFilters
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OneUiColors.statusCritical
                )
            ) {
                Text(
                    text = "Clean ${selectedUris.value.size} Item(s) Safely"
                )
            }
        }
    }
}
