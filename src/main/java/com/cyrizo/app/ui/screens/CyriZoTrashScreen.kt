/*
 * Two Compose screens for Android 11 and later, plus a loader for trashed media. loadTrashed
 * queries the image, video and audio MediaStore collections for trashed rows on the IO dispatcher
 * and merges them into one list. CyriZoTrashScreen loads that list once, filters it by source tool
 * with chips, restores single items through a system trash request and can empty the trash through
 * CyriZoTrashManager. DeepStorageMapAndCorpsesScreen runs a MaxDeepStorageEngine scan that returns
 * an ok flag and a corpse list, draws a proportional storage bar only when the scan succeeded, and
 * rescans after each successful delete.
 */
package com.cyrizo.app.ui.screens

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.DeepCorpseItem
import com.cyrizo.app.core.cleaner.MaxDeepStorageEngine
import com.cyrizo.app.core.cleaner.StorageMapBlock
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiComponentDims
import com.cyrizo.app.ui.theme.OneUiDimens
import com.cyrizo.app.ui.theme.nsp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the trashed images, videos and audio that this app owns or that one of its tools tagged
 * when it sent them to the trash, newest first.
 */
internal suspend fun loadTrashed(context: Context): List<TrashedMediaItem> =
    withContext(Dispatchers.IO) {
        // QUERY_ARG_MATCH_TRASHED and MATCH_ONLY exist only from API 30 (R), so older devices get
        // an empty list instead of a query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext emptyList()
        val result = mutableListOf<TrashedMediaItem>()
        // MATCH_ONLY makes the query return trashed rows only, leaving out live and pending items.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY) }
        // The same projection is used for all three collections, so each column must exist in the
        // image, video and audio tables.
        val proj = arrayOf("_id", "_display_name", "relative_path", "_size", "owner_package_name", "datetaken", "date_expires")
        for (base in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            // A collection that cannot be queried is skipped
            val cursor = try {
                // This is the Bundle-argument overload of query, which is how the trashed-match
                // argument reaches MediaStore.
                context.contentResolver.query(base, proj, args, null)
            } catch (e: Throwable) {
                // A thrown exception and a null cursor both skip to the next collection, so one
                // failing collection does not drop the rows already collected.
                continue
            } ?: continue
            // use closes the cursor even if reading a row throws, which ends the whole load with
            // that exception.
            cursor.use { c ->
                val idCol = c.getColumnIndexOrThrow("_id")
                val nameCol = c.getColumnIndexOrThrow("_display_name")
                val pathCol = c.getColumnIndexOrThrow("relative_path")
                val sizeCol = c.getColumnIndexOrThrow("_size")
                val ownerCol = c.getColumnIndexOrThrow("owner_package_name")
                val takenCol = c.getColumnIndexOrThrow("datetaken")
                val expiresCol = c.getColumnIndexOrThrow("date_expires")
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    // A null owner becomes an empty string, so the comparison with this app's
                    // package name never sees null.
                    val owner = c.getString(ownerCol) ?: ""
                    // The item URI is the collection URI with the row id appended, e.g. the images
                    // collection with id 42 gives the image URI ending in /42, which the restore
                    // request and the list key both use.
                    val trashedUri = ContentUris.withAppendedId(base, id)
                    // The tag is looked up per row by the item URI, so each trashed row costs one
                    // tag-store lookup.
                    val tag = CyriZoTrashTagStore.lookup(context, trashedUri)
                    if (owner != context.packageName && tag == "CyriZo Cleaner") continue
                    // A missing display name falls back to file_ plus the id, e.g. file_42, and a
                    // missing relative path falls back to an empty string.
                    result.add(TrashedMediaItem(id, trashedUri, c.getString(nameCol) ?: "file_$id",
                        c.getString(pathCol) ?: "", c.getLong(sizeCol), owner, tag,
                        c.getLong(takenCol), c.getLong(expiresCol)))
                }
            }
        }
        // Rows from all three collections are sorted together, so images, videos and audio
        // interleave by dateTakenMs, largest first.
        result.sortedByDescending { it.dateTakenMs }
    }

/**
 * Needs API R because the restore button calls MediaStore.createTrashRequest, which was added in
 * Android 11.
 */
@RequiresApi(Build.VERSION_CODES.R)
@Composable
fun CyriZoTrashScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading starts true so the spinner shows on first composition, before the LaunchedEffect has
    // run.
    var loading by remember { mutableStateOf(true) }
    // The state object is kept alongside the delegated var so reloadTrashedItems can write the
    // list from the restore callback.
    val itemsState = remember { mutableStateOf<List<TrashedMediaItem>>(emptyList()) }
    var items by itemsState
    var selectedTool by remember { mutableStateOf("All") }

    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // This callback runs only for RESULT_OK; a cancelled system dialog leaves the list and
            // status unchanged.
            onStatusMessage("Restored from CyriZo 30-day Trash!")
            // The reload is launched in the screen's scope because the result callback itself is
            // not a coroutine.
            scope.launch { reloadTrashedItems(context, itemsState) }
        }
    }

    // Keyed on Unit, this load runs once when the screen enters composition; later refreshes come
    // from the empty and restore paths.
    LaunchedEffect(Unit) {
        loading = true
        items = loadTrashed(context)
        loading = false
    }

    // Filters are rebuilt on every recomposition from the current items, e.g. tools Junk, Junk,
    // Dupes give All, Junk, Dupes in first-seen order.
    val toolFilters = listOf("All") + items.map { it.sourceTool }.distinct()
    // selectedTool is compared by plain string equality, and All bypasses the filter entirely.
    val filtered = if (selectedTool == "All") items else items.filter { it.sourceTool == selectedTool }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "CyriZo 30-Day Trash",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = OneUiColors.OnSurface,
                    modifier = Modifier.weight(1f)
                )
                // The empty-trash button is shown only while the unfiltered list has items.
                if (items.isNotEmpty()) {
                    IconButton(onClick = {
                        scope.launch {
                            // The list is reloaded only when emptyCyriZoTrash reports success; on
                            // false the old items stay on screen.
                            if (CyriZoTrashManager.emptyCyriZoTrash(context)) {
                                items = loadTrashed(context)
                            }
                        }
                    }) {
                        Icon(Icons.Filled.DeleteForever, "Empty*", tint = OneUiColors.ErrorRed)
                    }
                }
            }
        }

        // The chip row appears only when at least one source tool exists besides All.
        if (toolFilters.size > 1) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(toolFilters.size) { i ->
                        val tool = toolFilters[i]
                        FilterChip(
                            selected = selectedTool == tool,
                            onClick = { selectedTool = tool },
                            label = { Text(tool, fontSize = 10.nsp) }
                        )
                    }
                }
            }
        }

        // loading is checked before emptiness, so an empty initial list shows the spinner rather
        // than the empty message.
        if (loading) {
            item { Row(Modifier.fillMaxWidth().padding(24.dp), Arrangement.Center) { CircularProgressIndicator(Modifier.size(28.dp)) } }
        } else if (filtered.isEmpty()) {
            item {
                Text(
                    "No files in CyriZo trash.",
                    modifier = Modifier.padding(24.dp),
                    color = OneUiColors.OnSurfaceVariant,
                    fontSize = 10.nsp
                )
            }
        } else {
            // Keys are the item URI strings, which stay stable across reloads because each
            // combines collection and row id.
            items(filtered, key = { it.uri.toString() }) { trashed ->
                Card(
                    shape = OneUiComponentDims.cardShape,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(trashed.displayName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, color = OneUiColors.OnSurface)
                        Text(trashed.relativePath, fontSize = 9.nsp, color = OneUiColors.TextTertiary, maxLines = 2)
                        // Sizes use integer division, e.g. 1,572,864 bytes shows as 1 MB and
                        // anything under 1,048,576 bytes shows as 0 MB.
                        Text(
                            text = "${trashed.sizeBytes / 1024 / 1024} MB  •  ${trashed.sourceTool}  •  ${trashed.daysUntilPurge}d left",
                            fontSize = 9.nsp,
                            color = OneUiColors.accentBlue
                        )
                        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                            Button(
                                onClick = {
                                    // The system asks the user to confirm taking the item out of the trash
                                    val request = MediaStore.createTrashRequest(context.contentResolver, listOf(trashed.uri), false)
                                    restoreLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
                                },
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(vertical = 6.dp),
                                shape = OneUiComponentDims.componentShape
                            ) { Text("🔄 Restore", fontSize = 10.nsp) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Needs API R like the trash screen, since the whole screen is gated to Android 11 and later.
 */
@RequiresApi(Build.VERSION_CODES.R)
@Composable
fun DeepStorageMapAndCorpsesScreen(
    onStatusMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The four states are held as MutableState objects so they can be handed to
    // DeepStorageMapAndCorpsesItem, while the delegated vars below read and write the same values
    // locally.
    val loadingState = remember { mutableStateOf(true) }
    val engineOkState = remember { mutableStateOf(true) }
    val corpsesState = remember { mutableStateOf<List<DeepCorpseItem>>(emptyList()) }
    val blocksState = remember { mutableStateOf<List<StorageMapBlock>>(emptyList()) }
    var loading by loadingState
    var engineOk by engineOkState
    var corpses by corpsesState
    var blocks by blocksState

    // The storage map is only built when the corpse scan could run
    fun scan() {
        // Each call launches a new coroutine in the screen's scope, so the refresh button, the
        // initial effect and a successful delete all reuse this one path.
        scope.launch {
            loading = true
            // The engine returns a pair: whether the scan could run and the corpses it found.
            val (ok, foundCorpses) = MaxDeepStorageEngine.scanDeepCorpses(context)
            engineOk = ok
            corpses = foundCorpses
            blocks = if (!ok) emptyList() else MaxDeepStorageEngine.scanVisualStorageMap()
            loading = false
        }
    }

    // Runs the first scan once when the screen enters composition.
    LaunchedEffect(Unit) {
        scan()
    }

    val blockColors = listOf(
        Color(0xFF00D2FF), Color(0xFF34D399), Color(0xFFFFB020),
        Color(0xFFA78BFA), Color(0xFFF472B6), Color(0xFF38BDF8)
    )
    // The total is clamped to at least 1 so the weight division below never divides by zero.
    val totalMapBytes = blocks.sumOf { it.sizeBytes }.coerceAtLeast(1L)

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Deep Storage Tools", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = OneUiColors.OnSurface,
                    modifier = Modifier.weight(1f))
                IconButton(onClick = { scan() }) {
                    Icon(Icons.Filled.Refresh, contentDescription = null, tint = OneUiColors.OnSurface)
                }
            }
        }

        // The paused-engine card shows only after a scan finished with ok false, not while a scan
        // is running.
        if (!engineOk && !loading) {
            // The paused-engine card starts the Max Engine and rescans.
            item {
                // The card receives the screen's own state holders and scan function, so anything
                // it changes shows up directly in this screen.
                with(DeepStorageMapAndCorpsesItem(scope, context, onStatusMessage, loadingState, engineOkState, corpsesState, blocksState, ::scan)) {
                    Content()
                }
            }
        }

        if (loading) {
            item {
                Row(Modifier.fillMaxWidth().padding(24.dp), Arrangement.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            }
        } else {
            // The storage bar is skipped when there are no blocks, which is always the case after
            // a failed scan.
            if (blocks.isNotEmpty()) {
                item {
                    Card(
                        shape = OneUiComponentDims.cardShape,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(8.dp))) {
                                blocks.forEachIndexed { i, blk ->
                                    val wt = (blk.sizeBytes.toFloat() / totalMapBytes.toFloat()).coerceAtLeast(0.005f)
                                    // Colours cycle through the six entries, so the seventh block
                                    // reuses the first colour.
                                    Box(Modifier.weight(wt).fillMaxHeight().background(blockColors[i % blockColors.size]))
                                }
                            }
                            // The legend uses the same index-based colour as the bar, so each
                            // label matches its segment.
                            blocks.forEachIndexed { i, blk ->
                                Text("■ ${blk.name}: ${blk.sizeBytes / 1024 / 1024} MB",
                                    color = blockColors[i % blockColors.size], fontSize = 9.nsp)
                            }
                        }
                    }
                }
            }

            item {
                Text("🩻 Deep Corpses & Bloat (${corpses.size})",
                    fontWeight = FontWeight.Bold, color = OneUiColors.OnSurface)
            }

            if (corpses.isEmpty()) {
                item {
                    Text("No bloat detected.", modifier = Modifier.padding(24.dp), color = OneUiColors.OnSurfaceVariant, fontSize = 10.nsp)
                }
            } else {
                // Corpse cards are keyed by full path, so two entries with the same path would
                // clash.
                items(corpses, key = { it.fullPath }) { item ->
                    Card(
                        shape = OneUiComponentDims.cardShape,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(item.packageName, fontWeight = FontWeight.Bold, color = OneUiColors.OnSurface)
                            Text("${item.sizeBytes / 1024 / 1024} MB • ${item.fullPath}",
                                fontSize = 9.nsp, color = OneUiColors.TextTertiary, maxLines = 2)
                            Button(
                                onClick = {
                                    scope.launch {
                                        // Deletion runs in the screen scope, and on success scan
                                        // rebuilds both the corpse list and the storage map.
                                        val ok = MaxDeepStorageEngine.deleteDeepCorpse(item)
                                        if (ok) {
                                            onStatusMessage("Purged ${item.packageName}")
                                            scan()
                                        } else onStatusMessage("Abort: CyriZo strict isolation shield active.")
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = OneUiColors.ErrorRed),
                                contentPadding = PaddingValues(vertical = 6.dp),
                                shape = OneUiComponentDims.componentShape
                            ) { Text("🔥 Eliminate", fontSize = 10.nsp) }
                        }
                    }
                }
            }
        }
    }
}
