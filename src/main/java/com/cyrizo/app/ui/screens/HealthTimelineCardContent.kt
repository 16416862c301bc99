/*
 * Draws one card that lets the user scan for apps using CPU and act on each one found. Both pieces
 * of screen state are owned by the caller: scanStatus holds the line of text under the title, and
 * culprits holds the list of rows. The scan button fills both from MaxEngine.scanForCulprits. Each
 * row's Allow and Stop buttons remove that app from culprits. Those changes show up on the next
 * recomposition, and all messages go out through onStatusMessage.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the "Pinpoint Active Apps" card on the health timeline screen.
@Composable
fun ColumnScope.HealthTimelineCardContent(
    onStatusMessage: (String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    scanStatus: MutableState<String?>,
    culprits: MutableState<List<Triple<String, String, Float>>>,
    settings: WatchdogSettings
) {
    // Header row + Max badge
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With fill = false the title takes only as much width as its text needs, up to the space
        // left, so the tier pill sits right after it instead of being pushed to the far edge.
        Text(
            "Pinpoint Active Apps",
            modifier = Modifier.weight(1f, fill = false),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.width(8.dp))
        TierPill(TierBadge.MAX)

    }

    Spacer(Modifier.height(4.dp))
    // While scanStatus is null, the card shows a fixed explanation. After a scan it shows the
    // progress text, the result details or the failure text.
    Text(
        scanStatus.value
            ?: "Scan active user apps via Max Engine to see what's using CPU right now \u2014 inspect, allow, or optionally stop.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // When the list is empty, no rows or leading spacer are drawn, so the card shows only the
    // title, the status text and the scan button.
    if (culprits.value.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        // Each Triple is read as package name, display label and CPU percentage, in that order.
        culprits.value.forEachIndexed { idx, item ->
            val (pkg, label, cpu) = item
            // The divider is skipped for index 0, so dividers appear only between rows. Three rows
            // get two dividers.
            if (idx > 0) HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )

            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The value is shown with one decimal and colored by a threshold. For example,
                    // 24.96 shows as "25.0% CPU" but stays blue, because the color test uses the
                    // raw value, which is below 25. A value of 25.0 or more uses the attention
                    // color.
                    Text(
                        "%.1f".format(cpu) + "% CPU",
                        color = if (cpu >= 25f) OneUiColors.statusAttention
                        else OneUiColors.accentBlue,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = {
                            try {
                                val i =
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                        // The "package" scheme with the package name as the
                                        // specific part builds the URI that the app-details
                                        // settings screen expects.
                                        data = Uri.fromParts("package", pkg, null)
                                        // This flag is needed because the context may not be an
                                        // Activity, and starting an activity from a non-Activity
                                        // context without a new task throws.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }

                                // If the start throws for any reason, including no activity being
                                // found, the user gets a message instead of a crash.
                                context.startActivity(i)

                            } catch (t: Throwable) {
                                onStatusMessage("Could not open App Info for $label")
                            }
                        },
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        content = { Text("App Info") }
                    )

                    // The package is recorded first, then every row with that package is removed
                    // from the list at once. This runs on the click thread with no coroutine.
                    OutlinedButton(
                        onClick = {
                            WatchdogConfig.addAllowedCulprit(context, pkg)
                            culprits.value = culprits.value.filterNot { it.first == pkg }
                            onStatusMessage("Allowed $label \u2014 Watchdog won't flag it")
                        },
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        content = { Text("Allow") }
                    )

                    // The row is removed only if stopCulprit returns without throwing. On failure
                    // the row stays, so the user can still choose Allow or App Info.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                try {
                                    MaxEngine.stopCulprit(pkg)
                                    culprits.value = culprits.value.filterNot { it.first == pkg }
                                    onStatusMessage("Stop requested for $label")

                                } catch (t: Throwable) {
                                    onStatusMessage("Could not stop $label \u2014 try Allow or App Info")
                                }
                            }
                        },
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        content = { Text("Stop") }
                    )
                }
            }
        }
    }



    Spacer(Modifier.height(10.dp))
    // The tier check runs before any coroutine starts, so non-Max users change no state and see
    // only the message.
    OutlinedButton(
        onClick = {
            // Scanning is a Max tier feature
            if (!TierManager.isMax()) {
                onStatusMessage("Requires Max tier (switch in Gear Settings)")
                return@OutlinedButton
            }
            scope.launch {
                // The progress text replaces the status line at once. The old culprits list stays
                // visible until the scan returns.
                scanStatus.value = "Scanning user apps via Max Engine\u2026"
                try {
                    val result = MaxEngine.scanForCulprits(context, settings.cpuThreshold)
                    culprits.value = result.culprits
                    // Details are cut to their first 120 characters to keep the status line short.
                    scanStatus.value = result.details.take(120)

                } catch (t: Throwable) {
                    // On failure only the status changes, and the previous culprits list is left
                    // as it was.
                    scanStatus.value = "Scan failed"
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        content = { Text("Pinpoint Active Culprits (Max)") }
    )
}
