/*
 * Draws one row of the large-files list: a checkbox, a column with the file's name, folder and
 * modified date, and the file's size on the right. The checkbox shows the `checked` value it is
 * given, and taps go to a LargeFileSelectionToggle that shares `selectedUris`, the caller's set of
 * selected file Uris. The middle column takes all free width, so the size always sits at the row's
 * end.
 */
package com.cyrizo.app.ui.screens

import android.net.Uri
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.ScannedMediaFile
import com.cyrizo.app.ui.components.formatBytes
import com.cyrizo.app.ui.theme.OneUiColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LargeFileItemContent(
    private val checked: Boolean,
    private val file: ScannedMediaFile,
    private val selectedUris: MutableState<Set<Uri>>
) {

    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The toggle is remembered per file, so it is built only on first composition and
            // again when `file` changes. It is not rebuilt on every recomposition.
            Checkbox(
                checked = checked,
                onCheckedChange = remember(file) { LargeFileSelectionToggle(file, selectedUris) }
            )
            // Fixed 8dp gap between the checkbox and the text column.
            Spacer(Modifier.width(8.dp))

            // All info in single column
            Column(modifier = Modifier.weight(1f)) {
                // Filename
                Text(file.displayName, style = MaterialTheme.typography.titleMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)

                // Path & date
                val path = file.relativePath
                // `dateModifiedSec` is in seconds, but Date wants milliseconds. For example, 60
                // becomes 60,000. The pattern gives an abbreviated month, the day and the year in
                // the device's default locale.
                val date = SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(file.dateModifiedSec * 1000))
                // Folder and date share one line with a bullet between them. Long paths wrap to
                // two lines at most, then end in an ellipsis.
                Text("$path • $date", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)

                // Access instructions
                Text("Tap to open", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
            // Matching 8dp gap before the size, which formatBytes turns into readable units.
            Spacer(Modifier.width(8.dp))
            // File size
            Text(formatBytes(file.sizeBytes), style = MaterialTheme.typography.titleMedium, color = OneUiColors.statusAttention, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The checkbox callback of one large-file row: adds the file's Uri to the shared selection when
 * checked and removes it when unchecked, always writing a new set so readers recompose.
 */
internal class LargeFileSelectionToggle(
    private val file: ScannedMediaFile,
    private val selectedUris: MutableState<Set<Uri>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedUris.value = if (checked) selectedUris.value + file.uri else selectedUris.value - file.uri
    }
}
