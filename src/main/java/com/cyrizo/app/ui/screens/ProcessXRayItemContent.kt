/*
 * Draws the card shown for an error. It displays the error text and a pairing hint, with two
 * buttons for getting the engine running. Pair starts the pairing service and opens developer
 * settings. Start Engine launches the block built by startEngineAndReloadBlock on scope. That
 * block starts the engine over wireless ADB, reports its message, and calls loadTop with the same
 * loading, errorMsg and processes holders. The card itself reads only errorMsg; the other holders
 * are passed through, so the reload writes into the same state the caller passed in.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxPairingService
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Apart from errorMsg, context and onStatusMessage, which the card uses directly, the constructor
 * values are kept only to hand them on to startEngineAndReloadBlock.
 */
internal class ProcessXRayItemContent(
    private val errorMsg: MutableState<String?>,
    private val context: Context,
    private val onStatusMessage: (String) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val processes: MutableState<List<XRayProcessRow>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OneUiCard {
            // The non-null assertion means the caller must show this card only while errorMsg
            // holds a value. A null value throws during composition.
            Text(
                errorMsg.value!!,
                color = OneUiColors.statusCritical,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Pair once with Wireless Debugging (6-digit code), or tap Start Engine if already paired.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))
            // Both buttons use weight(1f), so after the 8dp gap the row's width is split equally
            // between them.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The pairing service is started before settings opens, so the notification where
                // the 6-digit code is entered is already there when the user reaches Wireless
                // Debugging.
                Button(
                    onClick = {
                        MaxPairingService.start(context)
                        onStatusMessage("Open Wireless Debugging \u2192 Pair with pairing code and enter the 6-digit code in the notification.")
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity,
                            // because Android refuses to start an activity from a non-activity
                            // context without it.
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e: Throwable) {
                            // Developer settings may be unavailable; the status message still guides the user.
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Pair")
                }
                // The click handler only launches the work on scope, because
                // startEngineAndReloadBlock returns a suspend lambda that cannot run directly
                // inside onClick.
                OutlinedButton(
                    onClick = {
                        scope.launch(
                            block = startEngineAndReloadBlock(
                                context,
                                onStatusMessage,
                                scope,
                                loading,
                                errorMsg,
                                processes
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Start Engine")
                }
            }
        }
    }
}

/**
 * The offline card's Start Engine: starts the engine, reports its message, then reloads the list
 * through the same holders, which shows the processes or the reason it still can't.
 */
internal fun startEngineAndReloadBlock(
    context: Context,
    onStatusMessage: (String) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    processes: MutableState<List<XRayProcessRow>>
): suspend CoroutineScope.() -> Unit = {
    val (_, msg) = MaxEngineManager.startServerViaWirelessAdb(context)
    onStatusMessage(msg)
    loadTop(scope, context, loading, errorMsg, processes)
}
