/*
 * Renders the scheduled auto-clean controls inside a card column and sends every edit through
 * updateScheduledAutoCleanSettings. The class holds the shared settings and running states, and
 * Compose reads both during invoke, so a write to either recomposes the card. Each chip, slider or
 * switch callback copies the current settings with one field changed and passes that copy on. The
 * button launches runScheduledAutoClean in the supplied scope and is disabled while the running
 * flag is true.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.AutoCleanCadence
import com.cyrizo.app.core.cleaner.AutoCleanSettings
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScheduledAutoCleanCardContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onStatusMessage: (String) -> Unit,
    private val settings: MutableState<AutoCleanSettings>,
    private val running: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per cadence entry, in declaration order; the chip equal to the stored
            // cadence is drawn as selected.
            AutoCleanCadence.entries.forEach { cad ->
                FilterChip(
                    selected = settings.value.cadence == cad,
                    onClick = remember(context, cad.ordinal) {
                        {
                            // The lambda is remembered per context and enum ordinal but reads
                            // settings.value only when tapped, so the copy starts from the latest
                            // settings, not those seen at first composition.
                            updateScheduledAutoCleanSettings(
                                context,
                                settings,
                                settings.value.copy(cadence = cad)
                            )
                        }
                    },
                    label = { cadenceLabel(cad) },
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Low-Space Trigger: below ${settings.value.minFreePercentThreshold}% free storage",
            style = MaterialTheme.typography.titleMedium,
        )
        // With steps = 4 over 5..30 the slider has six stops: 5, 10, 15, 20, 25 and 30. Since
        // values snap to these stops, toInt() on a value such as 15.0 gives 15 and drops no
        // fraction.
        Slider(
            value = settings.value.minFreePercentThreshold.toFloat(),
            onValueChange = remember(context) {
                {
                    updateScheduledAutoCleanSettings(
                        context,
                        settings,
                        settings.value.copy(minFreePercentThreshold = it.toInt())
                    )
                }
            },
            valueRange = 5f..30f,
            steps = 4,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label row the width left over after the switch, which keeps the
            // switch at the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Include System Cache Trim", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                TierPill(TierBadge.MAX)
            }
            Switch(
                checked = settings.value.includeMaxCacheTrim,
                onCheckedChange = remember(context) {
                    {
                        updateScheduledAutoCleanSettings(
                            context,
                            settings,
                            settings.value.copy(includeMaxCacheTrim = it)
                        )
                    }
                },
            )
        }
        Spacer(Modifier.height(12.dp))
        // The click runs in the caller's coroutine scope rather than in a composition-bound one.
        // Both the enabled state and the button content are driven by the same running flag.
        Button(
            onClick = remember(scope, context, onStatusMessage) {
                { scope.launch { runScheduledAutoClean(context, onStatusMessage, running, settings) } }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running.value,
            shape = RoundedCornerShape(12.dp),
            content = { scheduledAutoCleanButtonContent(running) },
        )
    }
}
