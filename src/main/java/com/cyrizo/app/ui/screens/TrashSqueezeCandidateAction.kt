/*
 * Packages a trash request for one squeeze candidate as a no-argument callback. Each call starts a
 * coroutine in the given scope that runs a SqueezeItemAction, passing along the launcher, the
 * status callback and the shared saved-bytes and pending-URI states.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.cleaner.SqueezeCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrashSqueezeCandidateAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val candidate: SqueezeCandidate,
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val onStatusMessage: (String) -> Unit,
    private val totalSavedBytes: MutableState<Long>,
    private val pendingTrashUris: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and repeated calls start separate, independent coroutines.
        scope.launch {
            SqueezeItemAction(context, candidate, launcher, onStatusMessage, totalSavedBytes, pendingTrashUris).invoke()
        }
    }
}
