package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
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
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxEngineState
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content for one app row: label, package and safety tag, plus a button that toggles the app.
@Composable
internal fun ColumnScope.MaxAppControlRowContent(
    row: MaxAppControlRow,
    scope: CoroutineScope,
    context: Context,
    onStatusMessage: (String) -> Unit,
    mode: MaxAppControlMode,
    engineOfflineState: MutableState<Boolean>,
    rowsState: MutableState<List<MaxAppControlRow>>,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text all the width the button leaves, so long labels wrap instead of
        // pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(row.label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            Text(row.packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Tag colour follows the disabled flag: attention when disabled, nominal otherwise.
            Text(
                text = row.statusNote,
                color = if (row.disabled) OneUiColors.statusAttention else OneUiColors.statusNominal,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Disabled rows get the filled button and enabled rows the outlined one, so the button
        // style shows which way the toggle goes.
        if (row.disabled) {
            // The click action is rebuilt only when scope, row, context, callback or mode changes;
            // otherwise the same instance survives recomposition.
            Button(
                onClick = remember(scope, row, context, onStatusMessage, mode) { DisabledRowAction(scope, row, context, onStatusMessage, mode, engineOfflineState, rowsState) },
                shape = RoundedCornerShape(10.dp),
                content = { Text("Restore", fontWeight = FontWeight.Bold) },
            )
        } else {
            OutlinedButton(
                onClick = remember(scope, row, context, onStatusMessage, mode) { EnabledRowAction(scope, row, context, onStatusMessage, mode, engineOfflineState, rowsState) },
                shape = RoundedCornerShape(10.dp),
                content = { Text("Freeze") },
            )
        }
    }
}

/**
 * Freezes the row's package for the user through the engine (its data stays), records it in the
 * undo log so it can be restored later, and marks the row frozen in place without a reload.
 */
private class EnabledRowAction(
    private val scope: CoroutineScope,
    private val row: MaxAppControlRow,
    private val context: Context,
    private val onStatusMessage: (String) -> Unit,
    private val mode: MaxAppControlMode,
    private val engineOfflineState: MutableState<Boolean>,
    private val rowsState: MutableState<List<MaxAppControlRow>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val r = MaxEngineManager.runShell("pm disable-user ${row.packageName}")
            // Only a failure while the engine is down raises the offline banner; a refusal from pm
            // itself is reported as its own message.
            engineOfflineState.value = !r.success && MaxEngineManager.status.value.state != MaxEngineState.CONNECTED
            if (!r.success) {
                onStatusMessage(r.stderr.ifBlank { "Unable to freeze ${row.label}." })
                return@launch
            }
            MaxUndoLogStore.recordFrozen(context, row.packageName)
            // FREEZER notes follow the frozen state, as load() writes them; the other modes keep theirs.
            val note = if (mode == MaxAppControlMode.FREEZER) "Frozen (Inert)" else row.statusNote
            rowsState.value = rowsState.value.map {
                if (it.packageName == row.packageName) it.copy(disabled = true, statusNote = note) else it
            }
            onStatusMessage("Froze ${row.label}. Restore it anytime from the Undo Restore Log.")
        }
    }
}

/**
 * Re-enables the row's package through the engine and drops it from the undo log. In the undo log
 * the restored row leaves the list, as the next load would no longer list it.
 */
private class DisabledRowAction(
    private val scope: CoroutineScope,
    private val row: MaxAppControlRow,
    private val context: Context,
    private val onStatusMessage: (String) -> Unit,
    private val mode: MaxAppControlMode,
    private val engineOfflineState: MutableState<Boolean>,
    private val rowsState: MutableState<List<MaxAppControlRow>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val r = MaxEngineManager.runShell("pm enable ${row.packageName}")
            engineOfflineState.value = !r.success && MaxEngineManager.status.value.state != MaxEngineState.CONNECTED
            if (!r.success) {
                onStatusMessage(r.stderr.ifBlank { "Unable to restore ${row.label}." })
                return@launch
            }
            MaxUndoLogStore.removeFrozen(context, row.packageName)
            rowsState.value = if (mode == MaxAppControlMode.UNDO_LOG) {
                rowsState.value.filter { it.packageName != row.packageName }
            } else {
                val note = if (mode == MaxAppControlMode.FREEZER) "Active User App" else row.statusNote
                rowsState.value.map {
                    if (it.packageName == row.packageName) it.copy(disabled = false, statusNote = note) else it
                }
            }
            onStatusMessage("Restored ${row.label} with all data intact.")
        }
    }
}
