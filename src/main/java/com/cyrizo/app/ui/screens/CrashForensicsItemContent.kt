/*
 * Draws one crash summary as a block of Compose children: a header with the app label, the package
 * and a count badge, a totals line, an optional last reason, and a row of three buttons. Each
 * button's click lambda comes from a top-level factory and is wrapped in remember, keyed on the
 * values it captures. Copy and share both build their text with crashReportText. Export launches a
 * shell command in the caller's scope and, like the other two, reports its outcome through
 * onStatusMessage.
 */
package com.cyrizo.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.watchdog.AppCrashSummary
import com.cyrizo.app.ui.theme.OneUiColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Per-package row for [CrashForensicsScreen]. */
internal class CrashForensicsItemContent(
    private val item: AppCrashSummary,
    private val intervalStr: String,
    private val timeFmt: SimpleDateFormat,
    private val isLoop: Boolean,
    private val context: Context,
    private val onStatusMessage: (String) -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * Declared on ColumnScope, so it must be called inside a Column, which stacks the emitted
     * children vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1f gives the label column all the width the badge does not use, so a
            // long label wraps instead of pushing the badge out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.appLabel,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = item.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // With isLoop true and recent2hCrashes = 5, the badge reads "5x/2h LOOP" in the
            // critical colour. With isLoop false and totalCrashes = 12, it reads "12 crashes" in
            // the attention colour.
            val countLabel = if (isLoop) {
                "${item.recent2hCrashes}x/2h LOOP"
            } else {
                "${item.totalCrashes} crashes"
            }

            Text(
                text = countLabel,
                color = if (isLoop) OneUiColors.statusCritical
                        else OneUiColors.statusAttention,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(6.dp))
        // intervalStr is appended directly after "total crashes" with no separator, so the caller
        // supplies any leading space. When intervalStr is empty the line reads "12 total crashes •
        // Last: " followed by the formatted time.
        Text(
            text = "${item.totalCrashes} total crashes$intervalStr " +
                "• Last: ${timeFmt.format(Date(item.lastCrashMs))}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Copying the value into a local val lets the compiler smart-cast it to non-null after
        // isNullOrBlank. A null or blank reason drops both the spacer and the text.
        val lastReason = item.lastReason
        if (!lastReason.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = lastReason,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                color = OneUiColors.accentBlue,
            )
        }

        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = remember(context, item, onStatusMessage) {
                    copyReportAction(context, onStatusMessage, item)
                },
                shape = RoundedCornerShape(10.dp),
            ) { Icon(Icons.Filled.ContentCopy, null, Modifier.size(14.dp)); Text("Copy", fontSize = 12.sp) }
            OutlinedButton(
                onClick = remember(context, item, onStatusMessage) {
                    shareReportAction(context, item, onStatusMessage)
                },
                shape = RoundedCornerShape(10.dp),
            ) { Icon(Icons.Filled.Share, null, Modifier.size(14.dp)); Text("Share", fontSize = 12.sp) }
            // Keyed on scope instead of context, because the export reads no Context.
            OutlinedButton(
                onClick = remember(scope, item, onStatusMessage) {
                    exportLogAction(scope, item, onStatusMessage)
                },
                shape = RoundedCornerShape(10.dp),
            ) { Icon(Icons.Filled.FileDownload, null, Modifier.size(14.dp)); Text("Export Log", fontSize = 12.sp) }
        }
    }
}

// The summary lines every report starts with; the copy carries only these.
private fun crashReportText(item: AppCrashSummary): String =
    "${item.appLabel} (${item.packageName}): ${item.totalCrashes} crashes, ${item.recent2hCrashes} in 2h, " +
        "last ${item.lastCrashRawTs}\n${item.lastReason.orEmpty()}"

/**
 * The safe call skips setting the clip when no ClipboardManager is returned. The status message is
 * sent in either case.
 */
private fun copyReportAction(context: Context, onStatusMessage: (String) -> Unit, item: AppCrashSummary): () -> Unit = {
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("crash report", crashReportText(item)))
    onStatusMessage("Copied crash summary for ${item.appLabel}.")
}

// Shares the report the last scan exported, or the summary alone when that file is gone.
private fun shareReportAction(context: Context, item: AppCrashSummary, onStatusMessage: (String) -> Unit): () -> Unit = {
    val file = File(File(context.cacheDir, "crashes").apply { mkdirs() }, item.lastFileName)
    if (!file.exists()) file.writeText(crashReportText(item))
    shareCrashFile(context, file)
    onStatusMessage("Sharing latest report for ${item.appLabel}.")
}

// The phone writes the full dropbox entry into its own Download folder, where the user keeps it.
private fun exportLogAction(scope: CoroutineScope, item: AppCrashSummary, onStatusMessage: (String) -> Unit): () -> Unit = {
    scope.launch {
        // The command writes under the same lastFileName that the share action looks for in the
        // cache's crashes folder, and it uses lastCrashRawTs to pick the dropbox entry.
        val r = MaxEngineManager.runShell(
            "dumpsys dropbox --print ${item.lastCrashRawTs} > /sdcard/Download/${item.lastFileName}",
        )
        // A failed run shows the runner's own summary text as the status instead of the export
        // path.
        onStatusMessage(if (r.success) "Exported to Download/${item.lastFileName}." else r.summary)
    }
}
