/*
 * Renders the body of a charging-habits card inside a column: a header row, a bullet text and a
 * row of two action buttons. The header's icon, tint and title all switch on whether either issue
 * flag is set. The flags decide which bullets appear, while the summary only supplies the counts
 * and peak temperature shown in them. Configure passes the context and status callback to
 * openBatterySettings, and Dismiss writes into the dismissedTips state, which the caller owns and
 * reads.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.watchdog.ChargeHealthSummary
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.theme.OneUiColors

@Composable
internal fun ColumnScope.BatteryWearHealthCard(
    hasFullPlugged: Boolean,
    hasHotCharge: Boolean,
    summary: ChargeHealthSummary?,
    settings: WatchdogSettings,
    context: Context,
    onStatusMessage: (String) -> Unit,
    dismissedTips: MutableState<Boolean>,
) {
    // True only when both flags are false; the icon, tint and title all read this one value, so
    // they always change together.
    val noIssues = !hasFullPlugged && !hasHotCharge

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = if (noIssues) Icons.Rounded.CheckCircle else Icons.Rounded.Warning,
            contentDescription = null,
            tint = if (noIssues) OneUiColors.statusNominal else OneUiColors.statusAttention,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = if (noIssues) "Charging Health Tips" else "Charging Habits — Needs Attention",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    Spacer(Modifier.height(8.dp))

    // Each bullet is added only when its flag is set and ends with a blank line to separate it
    // from the closing tip; with neither flag set, the text is just the tip line.
    val tips = buildString {
        if (hasFullPlugged) {
            append("• Stayed plugged in at 99–100% during ${summary?.fullPluggedSamples} logged checks this week. ")
            append("Sitting at 100% overnight or all day at a desk accelerates battery wear.\n\n")
        }
        if (hasHotCharge) {
            // Formats the fixed 39 °C threshold in the user's chosen unit, passing 0 as an extra
            // argument that the peak reading below does not get.
            val threshold = WatchdogConfig.formatTemp(39f, settings.useFahrenheit, 0)
            // The peak falls back to 0f when the summary is null, so formatTemp always receives a
            // number.
            append("• Fast charging heated the battery above $threshold during ${summary?.hotChargeSamples} checks (peak ${WatchdogConfig.formatTemp(summary?.peakChargeTempC ?: 0f, settings.useFahrenheit)}).\n\n")
        }
        append("Tip: Enable your phone's built-in 80% Battery Protection, or charge in the evening and unplug before bed.")
    }
    Text(
        text = tips,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )

    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = { openBatterySettings(context, onStatusMessage) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Configure") }
        OutlinedButton(
            onClick = { dismissedTips.value = true },
            shape = RoundedCornerShape(12.dp),
        ) { Text("Dismiss") }
    }
}
