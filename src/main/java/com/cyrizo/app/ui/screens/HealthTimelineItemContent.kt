/*
 * Shows a health-timeline card with two summary tiles and a button that records a manual vitals
 * sample. The tiles show the peak values and alert count passed in by the caller, plus the size of
 * the entries state. The button writes a new sample to VitalsTimelineDb, calls
 * reloadHealthTimeline with the selected range and the entries state, then reports through
 * onStatusMessage.
 */
package com.cyrizo.app.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.core.watchdog.TimelineRange
import com.cyrizo.app.core.watchdog.VitalsTimelineDb
import com.cyrizo.app.core.watchdog.VitalsTimelineEntry
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiMetricTile
import com.cyrizo.app.ui.theme.OneUiColors

@Composable
internal fun LazyItemScope.HealthTimelineItemContent(
    peakTempC: Float,
    settings: WatchdogSettings,
    peakDrainMa: Int,
    alertCount: Int,
    entries: MutableState<List<VitalsTimelineEntry>>,
    context: Context,
    onStatusMessage: (String) -> Unit,
    selectedRange: MutableState<TimelineRange>,
) {
    OneUiCard {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OneUiMetricTile(
                "PEAK TEMP",
                WatchdogConfig.formatTemp(peakTempC, settings.useFahrenheit),
                "${entries.value.size} samples logged",
                if (peakTempC >= 39.0f) OneUiColors.statusAttention else OneUiColors.statusNominal,
                Modifier.weight(1.0f)
            )
            OneUiMetricTile(
                "PEAK DRAIN",
                "$peakDrainMa mA",
                "$alertCount flagged events",
                MaterialTheme.colorScheme.primary,
                Modifier.weight(1.0f)
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Takes a live snapshot, stores it, and refreshes the visible timeline
            val onRecord: () -> Unit = remember(context, onStatusMessage) {
                {
                    // The sample is recorded before the reload so that the reload can include it.
                    // Both steps run synchronously inside the click handler.
                    VitalsTimelineDb.get(context).recordSample(DeviceVitalsReader.readSnapshot(context), "Manual check-in")
                    reloadHealthTimeline(context, selectedRange, entries)
                    onStatusMessage.invoke("Recorded live vitals snapshot")
                }
            }
            OutlinedButton(
                onClick = onRecord,
                modifier = Modifier.weight(1.0f),
                shape = RoundedCornerShape(12.dp)
            ) {
                // The button fills the row through weight 1 because it is the row's only child.
                Text("Record snapshot now")
            }
        }
    }
}
