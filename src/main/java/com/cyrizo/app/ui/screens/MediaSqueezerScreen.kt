/*
 * Lists photos offered for squeezing and handles sending their originals to the system trash. On
 * entry it loads candidates from SmartPhotoEngine. The header item and each row are drawn by
 * builder functions that receive the screen's shared state holders (candidate list, squeezing
 * flag, running saved-bytes total and the Uris awaiting trash) together with trashLauncher. When
 * the system dialog returns, the launcher callback reports the outcome and clears the pending Uris
 * either way; on success it also tags the originals for the CyriZo trash and reloads the list.
 */
package com.cyrizo.app.ui.screens

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.SmartPhotoEngine
import com.cyrizo.app.core.cleaner.SqueezeCandidate
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiDimens
import kotlinx.coroutines.launch

@Composable
fun MediaSqueezerScreen(onStatusMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading starts true so the first frame shows the spinner, not the empty message, before the
    // first load finishes.
    var loading by remember { mutableStateOf(true) }
    // These are kept as MutableState objects rather than delegated vars so the same holders can be
    // passed to the builder functions below.
    val candidates = remember { mutableStateOf<List<SqueezeCandidate>>(emptyList()) }
    val squeezing = remember { mutableStateOf(false) }
    val totalSavedBytes = remember { mutableStateOf(0L) }
    val pendingTrashUris = remember { mutableStateOf<List<Uri>>(emptyList()) }

    // Each call launches its own load in the composition's scope, and loading stays true until
    // that load writes candidates; if two loads overlap, the one that finishes last sets the list.
    fun loadCandidates() {
        scope.launch {
            loading = true
            candidates.value = SmartPhotoEngine.findSqueezeCandidates(context)
            loading = false
        }
    }

    // The squeezed copies are already saved; this result only says whether the originals went to
    // the trash. Only then are they tagged for the CyriZo trash and the list rebuilt.
    val trashLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            pendingTrashUris.value.forEach { CyriZoTrashTagStore.tag(context, it, "Media Squeezer") }
            // The count comes from pendingTrashUris, which is still filled here because the reset
            // happens only at the end of this callback.
            onStatusMessage("Squeezed ${pendingTrashUris.value.size} photo(s), ${formatBytes(totalSavedBytes.value)} saved; originals in 30-day Trash")
            loadCandidates()
        } else {
            onStatusMessage("Squeezed copies saved; originals kept")
        }
        // Cleared on both outcomes, so a cancelled request leaves nothing queued that a later
        // request could tag by mistake.
        pendingTrashUris.value = emptyList()
    }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { loadCandidates() }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // The builder's result is invoked with this item's scope as receiver.
            MediaSqueezerItemContent(scope, context, trashLauncher, onStatusMessage, candidates, squeezing, totalSavedBytes, pendingTrashUris)(this)
        }
        if (loading) {
            item { Row(Modifier.fillMaxWidth().padding(24.dp), Arrangement.Center) { CircularProgressIndicator(Modifier.size(28.dp)) } }
        } else if (candidates.value.isEmpty()) {
            // The 2 MB figure is display text; no size cut-off is applied on this screen.
            item { Text("No photos over 2 MB to squeeze.", modifier = Modifier.padding(24.dp)) }
        } else {
            // Keyed by the Uri string so each row keeps its identity and state when the list is
            // rebuilt after a squeeze.
            items(candidates.value, key = { it.uri.toString() }) { candidate ->
                OneUiCard {
                    with(MediaSqueezerRowContent(scope, context, candidate, trashLauncher, onStatusMessage, totalSavedBytes, pendingTrashUris)) {
                        Content()
                    }
                }
            }
        }
    }
}
