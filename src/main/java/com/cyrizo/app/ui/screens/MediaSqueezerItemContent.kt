/*
 * Draws the Media Squeezer card for a lazy list, plus a row for each squeeze candidate. The caller
 * owns the candidate list, the busy flag, the saved-byte total and the pending trash URIs, all as
 * MutableState holders. Both the card and the rows share those holders. The card's button launches
 * the batch squeezeAndTrash in the caller's coroutine scope. Each row's button instead hands its
 * own candidate, the trash launcher and the same holders to TrashSqueezeCandidateAction.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Compress
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrizo.app.core.cleaner.SqueezeCandidate
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill
import com.cyrizo.app.ui.components.formatBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Passing the holders themselves, not their values, lets the launched work and this composable
 * read and write the same state that the caller's screen observes.
 */
class MediaSqueezerItemContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val trashLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val onStatusMessage: (String) -> Unit,
    private val candidates: MutableState<List<SqueezeCandidate>>,
    private val squeezing: MutableState<Boolean>,
    private val totalSavedBytes: MutableState<Long>,
    private val pendingTrashUris: MutableState<List<Uri>>,
) {

    /**
     * The LazyItemScope parameter is unused; it only fixes the call shape for use inside a lazy
     * list item.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        OneUiCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Compress, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Media Squeezer", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.width(8.dp))
                TierPill(TierBadge.MAX)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Shrinks oversized photos (>2 MB) to visually near-identical 1920px copies " +
                    "(great for phones, sharing & prints) and moves originals safely to " +
                    "30-day Trash. Tip: Run Smart Photo Cleanup first; full-res originals may " +
                    "also remain in Google/Amazon Photos.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Reading candidates.value here ties recomposition to the list. When the list is
            // empty, only the header and description show and the batch button is absent.
            if (candidates.value.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The click lambda is remembered on the four non-state inputs. A recomposition
                // caused by squeezing or candidates changing therefore keeps the same onClick
                // instance. The state holders are still read when the work runs.
                Button(
                    onClick = remember(scope, context, trashLauncher, onStatusMessage) {
                        {
                            // The suspend call needs a coroutine, so the click starts one in the
                            // caller's scope. Cancelling that scope cancels a squeeze in progress.
                            scope.launch {
                                squeezeAndTrash(
                                    context = context,
                                    trashLauncher = trashLauncher,
                                    onStatusMessage = onStatusMessage,
                                    squeezing = squeezing,
                                    candidates = candidates,
                                    totalSavedBytes = totalSavedBytes,
                                    pendingTrashUris = pendingTrashUris,
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !squeezing.value,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // The label is built from the same squeezing and candidates holders, so it
                    // recomposes whenever either one changes.
                    MediaSqueezerButtonContent(squeezing = squeezing, candidates = candidates)
                }
            }
        }
    }
}

/**
 * One candidate's row: its name, size and dimensions, and a button that squeezes just this photo.
 */
internal class MediaSqueezerRowContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val candidate: SqueezeCandidate,
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val onStatusMessage: (String) -> Unit,
    private val totalSavedBytes: MutableState<Long>,
    private val pendingTrashUris: MutableState<List<Uri>>,
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it from inside a Column's
     * content block.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the text column all width the button does not need, so long names
            // or paths never push the button off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(candidate.displayName, style = MaterialTheme.typography.titleMedium)
                // Width and height are printed raw, for example 4000 and 3000 become "4000×3000".
                // The size goes through formatBytes.
                Text("${formatBytes(candidate.sizeBytes)} • ${candidate.width}×${candidate.height} • ${candidate.relativePath}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(
                onClick = remember(scope, context, candidate, launcher, onStatusMessage) {
                    // The action object is created once per set of remember keys and serves
                    // directly as the click handler. Later recompositions reuse it unless one of
                    // those keys changes.
                    TrashSqueezeCandidateAction(scope, context, candidate, launcher, onStatusMessage, totalSavedBytes, pendingTrashUris)
                },
                shape = RoundedCornerShape(10.dp),
            ) {
                SqueezeButtonLabel()
            }
        }
    }
}

@Composable
private fun SqueezeButtonLabel() {
    Text("Squeeze")
}
