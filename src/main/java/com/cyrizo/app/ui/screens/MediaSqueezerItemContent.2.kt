package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.cyrizo.app.ui.components.formatBytes
import kotlinx.coroutines.CoroutineScope

internal class MediaSqueezerItemContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val candidate: SqueezeCandidate,
    private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val onStatusMessage: (String?) -> Unit,
    private val totalSavedBytes: MutableState<Long>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 gives the text column all width the button doesn't use, keeping the button
            // at the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(candidate.displayName, style = MaterialTheme.typography.titleMedium)
                // Size, pixel dimensions and relative path share one line, separated by bullets.
                Text("${formatBytes(candidate.sizeBytes)} • ${candidate.width}×${candidate.height} • ${candidate.relativePath}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(
                onClick = remember(scope, context, candidate, launcher, onStatusMessage) {
                    TrashSqueezeCandidateAction(scope, context, candidate, launcher, onStatusMessage, totalSavedBytes)
                },
                shape = RoundedCornerShape(10.dp),
            ) {
                OutlinedButtonLabel()
            }
        }
    }
}
