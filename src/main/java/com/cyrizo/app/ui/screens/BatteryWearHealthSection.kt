/*
 * Renders the battery-protection settings block inside a caller's Column: a title row marked with
 * a Max tier pill, then two switch rows separated by a divider. Each switch reads one boolean from
 * the shared wdSettings state, so the caller and this section see the same settings object. A
 * toggle passes through a tier check, replaces the state with an edited copy, persists that copy
 * through WatchdogConfig.save, and reports the outcome through onStatusMessage.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill

/** Auto Battery Protection & Low-Power — the auto-battery-saver and
 *  auto-pause-fast-charge toggles. */
internal class BatteryWearHealthSection(
    private val onStatusMessage: (String) -> Unit,
    private val context: Context,
    private val wdSettings: MutableState<WatchdogSettings>,
) {
    @Composable
    fun ColumnScope.BatteryWearHealthSection() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long title shrink and wrap without claiming the
            // leftover width, so the pill stays right after the text instead of being pushed to
            // the row's far edge.
            Text("Auto Battery Protection & Low-Power",
                style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(8.dp))
            TierPill(TierBadge.MAX)
        }
        Spacer(Modifier.height(10.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes all width the switch doesn't need, so the description
            // wraps and the switch stays at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Auto Battery Saver at ≤15%", style = MaterialTheme.typography.titleMedium)
                Text("Flips Android Battery Saver ON at 15% and back OFF once plugged in.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Because checked is read from wdSettings, a rejected toggle (non-Max tier) returns
            // before touching the state and the switch stays where it was. The state is assigned
            // before save so save receives the new value, and copy changes only this one field,
            // leaving the other settings as they were.
            Switch(
                checked = wdSettings.value.autoBatterySaverEnabled,
                onCheckedChange = { on ->
                    if (!TierManager.isMax()) { onStatusMessage("Requires Max tier (switch in Gear Settings)"); return@Switch }
                    wdSettings.value = wdSettings.value.copy(autoBatterySaverEnabled = on)
                    WatchdogConfig.save(context, wdSettings.value)
                    onStatusMessage(if (on) "Auto Battery Saver enabled" else "Auto Battery Saver disabled")
                }
            )
        }

        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(8.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Pause Fast Charging on Overheat", style = MaterialTheme.typography.titleMedium)
                Text("Automatically flips Samsung Fast Charging OFF if battery overheats while plugged in.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Follows the same gate, copy, save and report order as the switch above, here for
            // autoPauseFastChargeOnHeat.
            Switch(
                checked = wdSettings.value.autoPauseFastChargeOnHeat,
                onCheckedChange = { on ->
                    if (!TierManager.isMax()) { onStatusMessage("Requires Max tier (switch in Gear Settings)"); return@Switch }
                    wdSettings.value = wdSettings.value.copy(autoPauseFastChargeOnHeat = on)
                    WatchdogConfig.save(context, wdSettings.value)
                    onStatusMessage(if (on) "Auto-pause Fast Charging enabled" else "Auto-pause Fast Charging disabled")
                }
            )
        }
    }
}
