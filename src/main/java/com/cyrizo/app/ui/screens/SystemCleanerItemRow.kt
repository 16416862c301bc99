/*
 * Draws one selectable row of the system cleaner list. It has a checkbox tied to the shared
 * selection set, the item's name above its filter title and parent path, and a size label at the
 * end.
 */
package com.cyrizo.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.cyrizo.app.core.cleaner.SystemCleanerItem
import com.cyrizo.app.ui.components.formatBytes

@Composable
fun ColumnScope.SystemCleanerItemRow(
    checked: Boolean,
    item: SystemCleanerItem,
    selectedUris: MutableState<Set<Uri>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Toggles this item's URI in the selection set
        Checkbox(checked = checked, onCheckedChange = remember(item) { { isChecked: Boolean -> selectedUris.value = if (isChecked) selectedUris.value + item.uri else selectedUris.value - item.uri } })
        // A weight of 1f gives the text the width the checkbox and size label leave, so long names
        // are cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${item.filterType.title} • ${item.parentPath}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Items with a size of zero or less show no size label.
        if (item.sizeBytes > 0L) {
            Text(formatBytes(item.sizeBytes), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
