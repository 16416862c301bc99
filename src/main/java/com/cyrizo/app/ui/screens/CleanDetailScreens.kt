/*
 * Compose screens for storage cleanup. The large-file and duplicate screens work the same way.
 * They check media read access, then scan through StorageScanner in a coroutine. They keep the
 * chosen items as a set of Uris and show a bottom button that trashes or deletes those Uris, then
 * scans again. The browser hub loads installed browsers once, along with a usage-access flag. The
 * exclusions screen loads its patterns once and hands the same state holder to its input and rows
 * so they can change the list.
 */
package com.cyrizo.app.ui.screens

import android.Manifest
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.cyrizo.app.core.apps.AppHygieneScanner
import com.cyrizo.app.core.cleaner.BrowserStorageInfo
import com.cyrizo.app.core.cleaner.DuplicateGroup
import com.cyrizo.app.core.cleaner.ScannedMediaFile
import com.cyrizo.app.core.cleaner.StorageScanner
import com.cyrizo.app.core.permissions.PermissionKey
import com.cyrizo.app.core.permissions.PermissionStatusHelper
import com.cyrizo.app.core.system.AndroidAppInfo
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiSectionHeader
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens
import kotlinx.coroutines.launch

/**
 * On API 33 and up, media read access is split into three separate permissions for images, video
 * and audio. Older versions use the single external-storage permission.
 */
private fun requiredMediaPermissions(): Array<String> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
    arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO
    )
} else {
    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

/**
 * Reads the grant state each time it is composed and caches nothing, so a grant made in system
 * settings shows up on the next recomposition.
 */
/** The system's consent dialog for removing another app's file; once allowed, [againMessage] is shown. */
@Composable
internal fun rememberDeleteConsentLauncher(onStatusMessage: (String) -> Unit, againMessage: String) =
    rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) onStatusMessage(againMessage)
    }

@Composable
private fun rememberHasMediaPermission(): Boolean {
    val context = LocalContext.current
    // A single grant is enough. For example, images allowed with video and audio denied still
    // returns true, so a scan may see only part of the media.
    return requiredMediaPermissions().any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}

@Composable
fun LargeFilesScreen(onStatusMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts false and is overwritten by the effect below or by the permission callback. The first
    // frame therefore always shows the permission prompt.
    var hasPermission by remember { mutableStateOf(false) }
    var isScanning by remember { mutableStateOf(false) }
    var files by remember { mutableStateOf(emptyList<ScannedMediaFile>()) }
    val selectedUris = remember { mutableStateOf(emptySet<Uri>()) }

    val initialPerm = rememberHasMediaPermission()
    // Keyed on the live check, so hasPermission follows the grant state whenever that check
    // changes.
    LaunchedEffect(initialPerm) { hasPermission = initialPerm }

    // Runs in the composition's scope, so leaving the screen cancels a scan in progress.
    // isScanning switches the list to the scanning notice until the results arrive.
    fun runScan() {
        scope.launch {
            isScanning = true
            files = StorageScanner.scanLargeFiles(context)
            // The selection is cleared after every scan so that Uris of files that are gone, or
            // already trashed, are not sent again.
            selectedUris.value = emptySet()
            isScanning = false
        }
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        hasPermission = results.values.any { it }
        if (hasPermission) {
            runScan()
        }
    }

    // Only RESULT_OK reports success and rescans. If the user cancels the system dialog, the list
    // and selection stay as they were.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Tagged so CyriZo Trash can name the tool that trashed each file.
            selectedUris.value.forEach { CyriZoTrashTagStore.tag(context, it, "Large Files") }
            onStatusMessage("Moved selected files to Trash")
            runScan()
        }
    }

    // API 29 removes another app's file only after the user allows it; the selection stays for the
    // next tap, which removes it.
    val consentLauncher = rememberDeleteConsentLauncher(onStatusMessage, "Access allowed — tap Move to Trash again")

    // Scans whenever hasPermission turns true, which covers the case where access was already
    // granted when the screen opened.
    LaunchedEffect(hasPermission) {
        if (hasPermission) {
            runScan()
        }
    }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives the list all the height left over, so the confirm button always sits
        // below it instead of scrolling away.
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!hasPermission) {
                item {
                    PermissionPrompt(permLauncher)
                }
            } else if (isScanning) {
                item {
                    ScanningNotice()
                }
            } else if (files.isEmpty()) {
                item {
                    NoFilesNotice()
                }
            } else {
                item {
                    FileListHeader(files)
                }
                // Keying rows by the Uri string lets each row keep its identity when a rescan
                // reorders or removes files.
                items(files, key = { it.uri.toString() }) { file ->
                    FileRow(file, context, onStatusMessage, selectedUris)
                }
            }
        }

        // Tombol manual di bawah untuk Konfirmasi Hapus
        if (selectedUris.value.isNotEmpty()) {
            // Counts only selected Uris that are still in the current list. For example, selected
            // files of 100 MB and 50 MB give a label showing about 150 MB.
            val totalSelectedSize = files.filter { selectedUris.value.contains(it.uri) }.sumOf { it.sizeBytes }
            Button(
                onClick = {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        // On API 30 and up, the system shows its own confirmation and moves the
                        // files to trash only after the user accepts. The outcome comes back
                        // through deleteLauncher.
                        val pi = MediaStore.createTrashRequest(context.contentResolver, selectedUris.value.toList(), true)
                        deleteLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                    } else {
                        // Before API 30, files are deleted at once with no trash step. A Uri
                        // counts only if the resolver reports at least one row removed, so 3
                        // selected with 2 removed reports "Deleted 2 files".
                        var deletedCount = 0
                        try {
                            selectedUris.value.forEach {
                                if (context.contentResolver.delete(it, null, null) > 0) deletedCount++
                            }
                        } catch (e: RecoverableSecurityException) {
                            consentLauncher.launch(IntentSenderRequest.Builder(e.userAction.actionIntent.intentSender).build())
                            return@Button
                        }
                        onStatusMessage("Deleted $deletedCount files")
                        runScan()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OneUiColors.statusCritical)
            ) {
                Text("Move ${selectedUris.value.size} to Trash (${formatBytes(totalSelectedSize)})")
            }
        }
    }
}

@Composable
fun DuplicatesScreen(onStatusMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var hasPermission by remember { mutableStateOf(false) }
    var isScanning by remember { mutableStateOf(false) }
    var groups by remember { mutableStateOf(emptyList<DuplicateGroup>()) }
    val selectedUris = remember { mutableStateOf(emptySet<Uri>()) }

    val initialPerm = rememberHasMediaPermission()
    LaunchedEffect(initialPerm) { hasPermission = initialPerm }

    // Every copy except the first of each group is preselected
    fun runScan() {
        scope.launch {
            isScanning = true
            val found = StorageScanner.scanExactDuplicates(context)
            groups = found
            // Example: groups of 3 copies and 2 copies give 2 + 1 = 3 Uris preselected, and the
            // first file of each group is left unselected.
            selectedUris.value = found.flatMap { it.files.drop(1).map { file -> file.uri } }.toSet()
            isScanning = false
        }
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        hasPermission = results.values.any { it }
        if (hasPermission) {
            runScan()
        }
    }

    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Rescanning after the trash request is accepted rebuilds the groups and resets the
            // preselection.
            selectedUris.value.forEach { CyriZoTrashTagStore.tag(context, it, "Duplicates") }
            onStatusMessage("Duplicate copies moved to Trash — originals kept safe")
            runScan()
        }
    }

    // API 29 removes another app's copy only after the user allows it; the selection stays for the
    // next tap, which removes it.
    val consentLauncher = rememberDeleteConsentLauncher(onStatusMessage, "Access allowed — tap Trash again")

    LaunchedEffect(hasPermission) {
        if (hasPermission) {
            runScan()
        }
    }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!hasPermission) {
                item {
                    PermissionPrompt(permLauncher)
                }
            } else if (isScanning) {
                item {
                    ScanningNotice()
                }
            } else if (groups.isEmpty()) {
                item {
                    NoGroupsNotice()
                }
            } else {
                // Computed on each composition from the current groups and passed to the header.
                val totalReclaimable = groups.sumOf { it.reclaimableBytes }
                item {
                    DuplicatesHeader(totalReclaimable, groups)
                }
                // Lazy list keys must be unique, so each group's hash is expected to appear only
                // once.
                items(groups, key = { it.hash }) { group ->
                    DuplicateGroupRow(group, selectedUris)
                }
            }
        }

        // Tombol manual untuk Trash konfirmasi
        if (selectedUris.value.isNotEmpty()) {
            Button(
                onClick = {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        val pi = MediaStore.createTrashRequest(context.contentResolver, selectedUris.value.toList(), true)
                        deleteLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                    } else {
                        // Unlike the large-file screen, this path ignores the resolver's row
                        // counts, so the message is the same whether or not any copy was removed.
                        try {
                            for (uri in selectedUris.value) {
                                context.contentResolver.delete(uri, null, null)
                            }
                        } catch (e: RecoverableSecurityException) {
                            consentLauncher.launch(IntentSenderRequest.Builder(e.userAction.actionIntent.intentSender).build())
                            return@Button
                        }
                        onStatusMessage("Removed selected duplicate copies")
                        runScan()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OneUiColors.statusCritical)
            ) {
                Text("Trash ${selectedUris.value.size} Duplicate Copies")
            }
        }
    }
}

@Composable
fun BrowserHubScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val browsers = remember { mutableStateOf(emptyList<BrowserStorageInfo>()) }
    // Checked once when the screen enters composition. A grant given later is not seen until the
    // screen is composed again.
    val hasUsageAccess = remember { AppHygieneScanner.hasUsageAccessPermission(context) }

    // Keyed on Unit, so the browser list is loaded once per entry into the screen and never
    // refreshed while it is shown.
    LaunchedEffect(Unit) { browsers.value = StorageScanner.scanInstalledBrowsers(context) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { BrowserHubHeader(hasUsageAccess, context) }
        items(browsers.value, key = { it.packageName }) { info ->
            BrowserRow(info, context)
        }
    }
}

@Composable
fun ExclusionsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Loaded from StorageScanner only on first composition. After that, the input and the rows
    // keep this state holder current.
    val exclusions = remember { mutableStateOf(StorageScanner.getExclusions(context)) }
    val newPattern = remember { mutableStateOf("") }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            ExclusionInput(context, newPattern, exclusions)
        }

        if (exclusions.value.isEmpty()) {
            item { NoExclusionsNotice() }
        } else {
            // The pattern string is its own key, so two equal patterns in the list would clash as
            // lazy list keys.
            items(exclusions.value, key = { it }) { pattern ->
                ExclusionRow(pattern, context, exclusions)
            }
        }
    }
}

// ---------- Large files and duplicates ----------

/** Shown until media read access is granted; the button asks for every permission that counts. */
@Composable
private fun PermissionPrompt(permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    OneUiCard {
        Text("Media Access Needed", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "Grant media access so CyriZo can measure your photos, videos, audio and downloads. " +
                "Nothing is deleted until you confirm.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        Button(onClick = { permLauncher.launch(requiredMediaPermissions()) }, shape = RoundedCornerShape(14.dp)) {
            Text("Grant Access")
        }
    }
}

@Composable
private fun ScanningNotice() {
    OneUiCard {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        Text("Scanning storage...", style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun NoFilesNotice() {
    OneUiCard {
        Text("No large files found", style = MaterialTheme.typography.titleMedium, color = OneUiColors.statusNominal)
        Text("No media file of 10 MB or more outside your exclusions.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun FileListHeader(files: List<ScannedMediaFile>) {
    OneUiSectionHeader("${files.size} large file(s) • ${formatBytes(files.sumOf { it.sizeBytes })}")
}

/** One large file; the checkbox selects it, a tap anywhere else opens it in a viewer app. */
@Composable
private fun FileRow(file: ScannedMediaFile, context: Context, onStatusMessage: (String) -> Unit, selectedUris: MutableState<Set<Uri>>) {
    OneUiCard(modifier = Modifier.clickable { openMediaPreview(context, onStatusMessage, file) }) {
        LargeFileItemContent(file.uri in selectedUris.value, file, selectedUris)(this)
    }
}

@Composable
private fun NoGroupsNotice() {
    OneUiCard {
        Text("No duplicates found", style = MaterialTheme.typography.titleMedium, color = OneUiColors.statusNominal)
        Text("No two media files of 64 KB or more have identical content.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun DuplicatesHeader(totalReclaimable: Long, groups: List<DuplicateGroup>) {
    OneUiCard {
        Text("${groups.size} duplicate group(s)", style = MaterialTheme.typography.titleMedium)
        Text(
            "${formatBytes(totalReclaimable)} reclaimable • the oldest copy of each is kept",
            style = MaterialTheme.typography.bodyMedium,
            color = OneUiColors.statusAttention
        )
    }
}

/** One group of identical files, oldest first, with a toggle per copy. */
@Composable
private fun DuplicateGroupRow(group: DuplicateGroup, selectedUris: MutableState<Set<Uri>>) {
    OneUiCard {
        Text("${group.files.size} copies • ${formatBytes(group.sizeBytes)} each", style = MaterialTheme.typography.titleMedium)
        group.files.forEachIndexed { index, file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = file.uri in selectedUris.value,
                    onCheckedChange = remember(file) { LargeFileSelectionToggle(file, selectedUris) }
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(file.displayName, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The first file is the oldest, the one the preselection keeps.
                    Text(
                        file.relativePath + if (index == 0) " • Original (oldest)" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

// ---------- Browser hub ----------

/** Sizes come from storage stats, which need usage access; without it the button leads there. */
@Composable
private fun BrowserHubHeader(hasUsageAccess: Boolean, context: Context) {
    OneUiCard {
        Text("Browser Cleanup Hub", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "Installed browsers and the storage each holds. Tap a browser to clear its cache or data in App info.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (!hasUsageAccess) {
            Spacer(Modifier.height(10.dp))
            Text("Usage access is off, so sizes may show as 0 KB.", style = MaterialTheme.typography.bodySmall, color = OneUiColors.statusAttention)
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = { PermissionStatusHelper.openSystemPermissionScreen(context, PermissionKey.USAGE_ACCESS) },
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Allow Usage Access")
            }
        }
    }
}

@Composable
private fun BrowserRow(info: BrowserStorageInfo, context: Context) {
    OneUiCard(modifier = Modifier.clickable { AndroidAppInfo.openStorage(context, info.packageName) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(info.appName, style = MaterialTheme.typography.titleMedium)
                Text(
                    "App ${formatBytes(info.appBytes)} • Data ${formatBytes(info.dataBytes)} • Cache ${formatBytes(info.cacheBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(formatBytes(info.totalBytes), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}

// ---------- Exclusions ----------

/** Adds the typed pattern, then reloads the list from StorageScanner so it shows the stored set. */
@Composable
private fun ExclusionInput(context: Context, newPattern: MutableState<String>, exclusions: MutableState<List<String>>) {
    OneUiCard {
        Text("Excluded paths", style = MaterialTheme.typography.titleMedium)
        Text(
            "Any file or folder whose path contains a pattern (case-insensitive) is skipped by every scan.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = newPattern.value,
                onValueChange = { newPattern.value = it },
                label = { Text("e.g. WhatsApp or DCIM/Camera") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Button(
                onClick = {
                    StorageScanner.addExclusion(context, newPattern.value)
                    exclusions.value = StorageScanner.getExclusions(context)
                    newPattern.value = ""
                },
                enabled = newPattern.value.isNotBlank()
            ) {
                Text("Add")
            }
        }
    }
}

@Composable
private fun NoExclusionsNotice() {
    OneUiCard {
        Text("No exclusions yet", style = MaterialTheme.typography.titleMedium)
        Text("Every folder is scanned.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ExclusionRow(pattern: String, context: Context, exclusions: MutableState<List<String>>) {
    OneUiCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pattern, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                StorageScanner.removeExclusion(context, pattern)
                exclusions.value = StorageScanner.getExclusions(context)
            }) {
                Text("Remove", color = OneUiColors.statusCritical)
            }
        }
    }
}
