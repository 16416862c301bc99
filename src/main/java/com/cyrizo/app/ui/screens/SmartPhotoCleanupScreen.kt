/*
 * Sorts photos into SmartPhotoBucket groups and lets the user trash the ones they tick. Once the
 * photo permission is held, runScan loads a cloud backup summary and the photo list, then clears
 * the selection. A row of filter chips picks which bucket is listed, while the selection is a set
 * of Uris that persists across bucket changes. The bottom button sends the selection to the
 * system: on API 30 and up as a trash request whose result arrives in trashLauncher, and below
 * that as direct deletes that can hand off to consentLauncher when a RecoverableSecurityException
 * is thrown. Successful trashing tags each Uri for the CyriZo trash and rescans.
 */
package com.cyrizo.app.ui.screens

import android.Manifest
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.cyrizo.app.core.cleaner.CloudBackupSummary
import com.cyrizo.app.core.cleaner.SmartPhotoBucket
import com.cyrizo.app.core.cleaner.SmartPhotoEngine
import com.cyrizo.app.core.cleaner.SmartPhotoItem
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens
import kotlinx.coroutines.launch

// The tool name the CyriZo trash shows for photos this screen sent there.
private const val SMART_PHOTO_TOOL = "Smart Photo Cleanup"

/**
 * Only photos are read, so API 33 and up ask for the images permission alone.
 */
private val photoPermission: String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE

@Composable
fun SmartPhotoCleanupScreen(onStatusMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Checked only when the state is first created; after that only the permission launcher's
    // result changes it, so a grant made in system settings while the screen is up is not picked
    // up by this check.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, photoPermission) == PackageManager.PERMISSION_GRANTED)
    }
    var isScanning by remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf<List<SmartPhotoItem>>(emptyList()) }
    var cloud by remember { mutableStateOf<CloudBackupSummary?>(null) }
    // Starts on the first enum entry, so reordering SmartPhotoBucket changes which bucket opens
    // first.
    var bucket by remember { mutableStateOf(SmartPhotoBucket.entries.first()) }
    // Holds Uris, which is what the trash request and the deletes take; ticks survive switching
    // buckets, since only the shown list is filtered.
    val selectedUris = remember { mutableStateOf(emptySet<Uri>()) }

    // The selection is cleared after every scan, so Uris already trashed are never sent again.
    fun runScan() {
        scope.launch {
            isScanning = true
            // The cloud summary is fetched before the photo scan within the same coroutine, so
            // isScanning covers both steps.
            cloud = SmartPhotoEngine.scanCloudBackupStatus(context)
            // The helper is handed the photos state rather than returning a list.
            scanSmartPhotosIntoState(context, photos)
            selectedUris.value = emptySet()
            isScanning = false
        }
    }

    // A refusal sets the flag false and leaves the grant card in place; a grant changes the
    // LaunchedEffect key below, which starts the scan.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
    }

    // Only RESULT_OK tags the photos for the CyriZo trash and rescans; a cancelled dialog keeps
    // the selection.
    val trashLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // The selection is still intact here because runScan clears it only after its scan
            // finishes, so every ticked Uri gets tagged.
            selectedUris.value.forEach { CyriZoTrashTagStore.tag(context, it, SMART_PHOTO_TOOL) }
            onStatusMessage("Moved ${selectedUris.value.size} photo(s) to 30-day Trash")
            runScan()
        }
    }

    // API 29 removes another app's photo only after the user allows it; the selection stays for
    // the next tap, which removes it.
    val consentLauncher = rememberDeleteConsentLauncher(onStatusMessage, "Access allowed — tap Move to Trash again")

    // Also runs on first composition, so access granted earlier scans at once.
    LaunchedEffect(hasPermission) {
        // Keyed on hasPermission, so the effect restarts whenever the flag changes and scans only
        // when it is true.
        if (hasPermission) runScan()
    }

    Column(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                OneUiCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Smart Photo Cleanup", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.width(8.dp))
                        TierPill(TierBadge.PRO)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Finds blurry, blank, burst and near-duplicate photos on this phone, offline.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Only one branch shows: the grant card without permission, the spinner while
            // scanning, otherwise the results. The header item above shows in every case.
            if (!hasPermission) {
                item {
                    OneUiCard {
                        Text("CyriZo needs access to your photos to check them.", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { permLauncher.launch(photoPermission) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Grant Photo Access")
                        }
                    }
                }
            } else if (isScanning) {
                item {
                    Row(Modifier.fillMaxWidth().padding(24.dp), Arrangement.Center) { CircularProgressIndicator(Modifier.size(28.dp)) }
                }
            } else {
                // cloud stays null until the first scan sets it, so the Cloud Backup card is
                // skipped until then.
                cloud?.let { summary ->
                    item {
                        OneUiCard {
                            Text("Cloud Backup", style = MaterialTheme.typography.titleMedium)
                            // The counts are every file under DCIM or Pictures, so they are shown
                            // as estimates.
                            Text(
                                if (summary.installedCloudApps.isEmpty()) "No cloud backup app found: these photos live only on this phone."
                                else "Backup apps: " + summary.installedCloudApps.joinToString { it.displayName },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                "≈ ${summary.totalPhotosBackedUpEstimate} photos & videos (${formatBytes(summary.sizeBackedUpBytesEstimate)}) in DCIM / Pictures",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Chip counts come from the full photo list, so every bucket shows its
                        // number even while another one is selected; with 5 photos of which 2 are
                        // in a bucket, that chip reads "label (2)".
                        items(SmartPhotoBucket.entries) { b ->
                            FilterChip(
                                selected = bucket == b,
                                onClick = { bucket = b },
                                label = { Text("${b.label} (${photos.value.count { it.bucket == b }})") },
                            )
                        }
                    }
                }
                // Ids repeat across buckets but never within one, so the id keys this bucket's rows.
                val shown = photos.value.filter { it.bucket == bucket }
                if (shown.isEmpty()) {
                    item { Text("No ${bucket.label} photos found.", modifier = Modifier.padding(24.dp)) }
                } else {
                    items(shown, key = { it.id }) { photo ->
                        OneUiCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Each tick builds a new set with the Uri added or removed, and
                                // assigning that new set is what makes the state change and
                                // recompose.
                                Checkbox(
                                    checked = photo.uri in selectedUris.value,
                                    onCheckedChange = { checked ->
                                        selectedUris.value = if (checked) selectedUris.value + photo.uri else selectedUris.value - photo.uri
                                    },
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(photo.displayName, style = MaterialTheme.typography.titleMedium)
                                    // The "camera shot" suffix is added only when
                                    // isLikelyAccidental is true.
                                    Text(
                                        "${formatBytes(photo.sizeBytes)} • ${photo.rationale}" +
                                            if (photo.isLikelyAccidental) " • camera shot" else "",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(photo.relativePath, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }

        // The button sits in the Column below the LazyColumn, not inside it, so it stays visible
        // while the list scrolls; weight(1f) on the list leaves it room.
        if (selectedUris.value.isNotEmpty()) {
            Button(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The system asks the user to confirm; the outcome comes back through
                        // trashLauncher.
                        val pi = MediaStore.createTrashRequest(context.contentResolver, selectedUris.value.toList(), true)
                        // The last argument of createTrashRequest is true, which asks for the
                        // items to be trashed rather than restored.
                        trashLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                    } else {
                        // Before API 30 there is no trash, so the photos are deleted at once.
                        try {
                            // Deletes run one Uri at a time; if the third of five throws, the
                            // first two are already gone and the rest wait for the tap after
                            // consent.
                            selectedUris.value.forEach { context.contentResolver.delete(it, null, null) }
                        } catch (e: RecoverableSecurityException) {
                            consentLauncher.launch(IntentSenderRequest.Builder(e.userAction.actionIntent.intentSender).build())
                            // Returns from the click lambda, skipping the message and the rescan,
                            // so the selection is still there for the next tap.
                            return@Button
                        }
                        // The count is the selection size, read before runScan clears it.
                        onStatusMessage("Deleted ${selectedUris.value.size} photo(s)")
                        runScan()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OneUiColors.statusCritical),
            ) {
                // The label counts every ticked Uri, including ones in buckets not currently
                // shown.
                Text("Move ${selectedUris.value.size} to Trash")
            }
        }
    }
}
