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
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope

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
                text = row.safetyTag,
                color = if (row.isDisabled) OneUiColors.statusAttention else OneUiColors.statusNominal,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Disabled rows get the filled button and enabled rows the outlined one, so the button
        // style shows which way the toggle goes.
        if (row.isDisabled) {
            // The click action is rebuilt only when scope, row, context, callback or mode changes;
            // otherwise the same instance survives recomposition.
            Button(
                onClick = remember(scope, row, context, onStatusMessage, mode) { DisabledRowAction(scope, row, context, onStatusMessage, mode, engineOfflineState, rowsState) },
                shape = RoundedCornerShape(10.dp),
                content = ComposableSingletonsMaxAppControlScreens.`lambda-2006223596`,
            )
        } else {
            OutlinedButton(
                onClick = remember(scope, row, context, onStatusMessage, mode) { EnabledRowAction(scope, row, context, onStatusMessage, mode, engineOfflineState, rowsState) },
                shape = RoundedCornerShape(10.dp),
                content = ComposableSingletonsMaxAppControlScreens.`lambda-857763305`,
            )
        }
    }
}
