/*
 * Renders one process as a row in a card: the friendly name above a line with the raw name, PID
 * and user, and on the right the CPU percentage and RAM. The CPU text is tinted by the separately
 * passed cpuVal, while its digits come from proc.cpuPercent. Processes not marked protected also
 * get CMDLINE and TERMINATE buttons. Each button launches a coroutine on the given scope that
 * raises the shared loading flag, clears errorMsg and reports the request through onStatusMessage.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState fields are references to state the caller also reads, so writes here show up
 * wherever that loading flag or error text is observed.
 */
internal class ProcessXRayRowContent(
    private val proc: XRayProcessRow,
    private val cpuVal: Float,
    private val scope: CoroutineScope,
    private val onStatusMessage: (String) -> Unit,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val processes: MutableState<List<XRayProcessRow>>,
) {
    /**
     * As operator invoke, an instance is called like a composable function and emits its rows into
     * the caller's layout.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name column all leftover width, which keeps the CPU/RAM column
            // at its natural width against the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = proc.friendlyName,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = "${proc.rawName} • PID ${proc.pid} • ${proc.user}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "${proc.cpuPercent}% CPU",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = when {
                        cpuVal >= 35f -> OneUiColors.statusCritical
                        cpuVal >= 15f -> OneUiColors.statusAttention
                        else -> OneUiColors.statusNominal
                    },
                )
                Text(
                    text = "RAM ${proc.ramDisplay}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Actions are only offered for processes that are not protected system processes
        if (!proc.isProtectedSystem) {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed on scope, proc, the callback and context, so the lambda is rebuilt when
                // any of them changes instead of keeping a stale process.
                val onCmdline: () -> Unit = remember(scope, proc, onStatusMessage, context) {
                    {
                        // Each click starts its own coroutine, so rapid clicks can overlap on the
                        // same shared loading flag.
                        scope.launch {
                            loading.value = true
                            errorMsg.value = null
                            // The finally block resets loading even if onStatusMessage throws, so
                            // the flag cannot stay stuck at true.
                            try {
                                onStatusMessage("Cmdline requested for ${proc.rawName} (PID ${proc.pid}).")
                            } finally {
                                loading.value = false
                            }
                        }
                    }
                }
                // Same shape as onCmdline, with only the reported message differing.
                val onTerminate: () -> Unit = remember(scope, proc, onStatusMessage, context) {
                    {
                        scope.launch {
                            loading.value = true
                            errorMsg.value = null
                            try {
                                onStatusMessage("Terminate requested for ${proc.rawName} (PID ${proc.pid}).")
                            } finally {
                                loading.value = false
                            }
                        }
                    }
                }
                // The buttons receive the remembered lambdas, so recomposition reuses the same
                // click handlers while the keys are unchanged.
                OutlinedButton(
                    onClick = onCmdline,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("CMDLINE", style = MaterialTheme.typography.labelSmall)
                }
                OutlinedButton(
                    onClick = onTerminate,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("TERMINATE", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
