/*
 * Renders one selectable row for a corpse candidate: a checkbox tied to a shared set of selected
 * URIs, the folder name with an optional KEEPER label, a line with file count and reason, and the
 * formatted size at the end. The caller supplies the checked flag. Toggling the box writes a new
 * set back into the shared state.
 */
package com.cyrizo.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.CorpseCandidate
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiColors

@Composable
internal fun ColumnScope.CorpseRowContent(
    item: CorpseCandidate,
    checked: Boolean,
    selectedUris: MutableState<Set<Uri>>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = checked,
            onCheckedChange = {
                selectedUris.value = selectedUris.value.toMutableSet().apply {
                    // Adding a URI already present, or removing one that is absent, leaves the
                    // set's contents unchanged.
                    if (it) add(item.uri) else remove(item.uri)
                }
            }
        )

        Spacer(Modifier.width(8.dp))

        // Weight 1f gives this column all width left after the checkbox, spacer and size text, so
        // a long folder name ellipsizes instead of pushing the size out.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.folderName,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (item.isKeeper) {
                    Text(
                        "KEEPER",
                        style = MaterialTheme.typography.labelMedium,
                        color = OneUiColors.statusAttention,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // A candidate with 12 files shows "12 files • " followed by its reason.
            Text(
                text = "${item.fileCount} files • ${item.reason}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Text(
            text = formatBytes(item.sizeBytes),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
}
