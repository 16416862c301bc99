/*
 * Builds the Compose cards of the watchdog settings screen: an on/off header, a card of thresholds
 * and reminders, a card of automatic actions, and a Samsung-only note. Every control shares one
 * MutableState<WatchdogSettings>. Each control reads settings.value to draw itself. On change, it
 * passes updateWatchdogSettings the Context, the state and a copy with one field altered. Because
 * the composables read settings.value, they recompose whenever that state is replaced. The
 * quiet-hour buttons open a platform TimePickerDialog whose callback takes the same update path.
 * The internal functions are the entry points, and the private ones make up the body of the
 * toggles card.
 */
package com.cyrizo.app.ui.screens

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.system.AndroidAppInfo
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill

/**
 * Lays out the toggles card body in the caller's Column scope, so each Row, Text and Slider below
 * stacks vertically inside OneUiCard's content. Dividers split it into unit, alert, low-battery
 * and charge-limit sections, and each one mixes live vitals with stored settings.
 */
@Composable
private fun ColumnScope.SettingsTabContent(
    vitals: DeviceVitalsSnapshot,
    context: Context,
    settings: MutableState<WatchdogSettings>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Temperature Display", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The two chips act as a radio pair. Exactly one is selected because they test
        // useFahrenheit and its negation. Each click writes a fixed value, so tapping the chip
        // that is already selected writes the same value again.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = settings.value.useFahrenheit,
                onClick = { updateWatchdogSettings(context, settings, settings.value.copy(useFahrenheit = true)) },
                label = { Text("Fahrenheit (°F)") },
            )
            FilterChip(
                selected = !settings.value.useFahrenheit,
                onClick = { updateWatchdogSettings(context, settings, settings.value.copy(useFahrenheit = false)) },
                label = { Text("Celsius (°C)") },
            )
        }
    }

    Spacer(Modifier.height(10.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(10.dp))

    // The unit choice only changes how the threshold is shown. The stored value is tempAlertC,
    // which the slider below edits in the 42..48 range whichever unit is chosen.
    Text(
        "Urgent Overheat Alert: ${WatchdogConfig.formatTemp(settings.value.tempAlertC, settings.value.useFahrenheit, 0)}",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleMedium,
    )
    // The current reading comes from the vitals snapshot and is formatted with formatTemp's
    // defaults for its remaining arguments. The bands after it are fixed Fahrenheit text and
    // follow neither the chosen unit nor the slider.
    Text(
        "Current: ${WatchdogConfig.formatTemp(vitals.batteryTempC, settings.value.useFahrenheit)} • <108°F normal, 108–112°F watch (15m sustained), 113°F+ or Severe (4+) urgent.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // steps = 5 inside 42..48 gives 7 stops one degree apart: 42, 43 and so on up to 48. coerceIn
    // only bounds what the Slider is handed; the stored value changes only when the user drags.
    Slider(
        value = settings.value.tempAlertC.coerceIn(42f, 48f),
        onValueChange = { updateWatchdogSettings(context, settings, settings.value.copy(tempAlertC = it)) },
        valueRange = 42f..48f,
        steps = 5,
    )

    // The screen-off drain alert sits with the heat alert: both are thresholds the service checks
    // on every pass. steps = 8 over 600..2400 gives 10 stops, 200 mA apart.
    Text(
        "Screen-off Drain Alert: ${settings.value.drainAlertMa} mA",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleMedium,
    )
    // coerceIn bounds the displayed position as for the heat slider, and toInt() turns the snapped
    // float back into the Int field.
    Slider(
        value = settings.value.drainAlertMa.toFloat().coerceIn(600f, 2400f),
        onValueChange = { updateWatchdogSettings(context, settings, settings.value.copy(drainAlertMa = it.toInt())) },
        valueRange = 600f..2400f,
        steps = 8,
    )

    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the row's leftover width, so the switch keeps its own
        // size at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Silent Visual Alert During Do Not Disturb / Quiet Hours", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            Text(
                "Daytime = sound + vibrate + banner. During system DND or your Quiet Hours below = silent screen alert only.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        Switch(
            checked = settings.value.respectDndSilentVisual,
            onCheckedChange = { updateWatchdogSettings(context, settings, settings.value.copy(respectDndSilentVisual = it)) },
        )
    }
    // The quiet-hour pickers appear only while the silent-visual switch is on. Turning the switch
    // off hides them but leaves the stored hours as they were.
    if (settings.value.respectDndSilentVisual) {
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons take weight(1f), so they split the row's width evenly with 8 dp between
            // them.
            OutlinedButton(
                onClick = { openQuietStartPicker(context, settings) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
            ) {
                quietStartButtonLabel(settings)
            }
            OutlinedButton(
                onClick = { openQuietEndPicker(context, settings) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
            ) {
                quietEndButtonLabel(settings)
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(10.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The title shows the stored percentage even while the reminder is switched off.
            Text("Low Battery Guardrail (${settings.value.lowBatteryPercent}%)", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            Text("Soft Yellow reminder to enable Power Saving Mode (no red badge) so you don't deep-drain to 0%.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        Switch(
            checked = settings.value.lowBatteryReminderEnabled,
            onCheckedChange = { updateWatchdogSettings(context, settings, settings.value.copy(lowBatteryReminderEnabled = it)) },
        )
    }
    // steps = 2 across 5..20 gives four stops: 5, 10, 15 and 20. Hiding the slider while the
    // reminder is off leaves lowBatteryPercent untouched, so switching the reminder back on
    // restores it.
    if (settings.value.lowBatteryReminderEnabled) {
        Slider(
            value = settings.value.lowBatteryPercent.toFloat(),
            onValueChange = { updateWatchdogSettings(context, settings, settings.value.copy(lowBatteryPercent = it.toInt())) },
            valueRange = 5f..20f,
            steps = 2,
        )
    }

    Spacer(Modifier.height(8.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(8.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("High Charge Guardrail (${settings.value.chargeLimitPercent}%)", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            Text("Soft Yellow reminder to unplug at ${settings.value.chargeLimitPercent}% (no red badge) to extend long-term battery life.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        Switch(
            checked = settings.value.chargeLimitAlarmEnabled,
            onCheckedChange = { updateWatchdogSettings(context, settings, settings.value.copy(chargeLimitAlarmEnabled = it)) },
        )
    }
    // steps = 3 across 75..95 gives five stops 5 apart: 75, 80, 85, 90 and 95. As with the
    // low-battery slider, the value is kept while the slider is hidden.
    if (settings.value.chargeLimitAlarmEnabled) {
        Slider(
            value = settings.value.chargeLimitPercent.toFloat(),
            onValueChange = { updateWatchdogSettings(context, settings, settings.value.copy(chargeLimitPercent = it.toInt())) },
            valueRange = 75f..95f,
            steps = 3,
        )
    }
}

// The pickers' labels read the stored hours, so a pick shows at once.
@Composable
private fun quietStartButtonLabel(settings: MutableState<WatchdogSettings>) {
    Text("Quiet from ${WatchdogConfig.formatHour(settings.value.quietHoursStartHour)}")
}

@Composable
private fun quietEndButtonLabel(settings: MutableState<WatchdogSettings>) {
    Text("Until ${WatchdogConfig.formatHour(settings.value.quietHoursEndHour)}")
}

// Picking a start hour also turns quiet hours on.
private fun openQuietStartPicker(context: Context, settings: MutableState<WatchdogSettings>) {
    // The dialog opens on the stored start hour, with minute 0 and a 12-hour clock (the final
    // false). The callback ignores the minute, so only whole hours are stored. The platform dialog
    // calls the listener only when a time is set, so dismissing it changes nothing.
    TimePickerDialog(
        context,
        { _, hour, _ ->
            updateWatchdogSettings(
                context,
                settings,
                settings.value.copy(
                    quietHoursEnabled = true,
                    quietHoursStartHour = hour,
                ),
            )
        },
        settings.value.quietHoursStartHour,
        0,
        false,
    ).show()
}

// Picking an end hour also turns quiet hours on.
private fun openQuietEndPicker(context: Context, settings: MutableState<WatchdogSettings>) {
    // Set up like the start picker, but seeded from and written to quietHoursEndHour. Start and
    // end are written independently, and nothing here relates one to the other.
    TimePickerDialog(
        context,
        { _, hour, _ ->
            updateWatchdogSettings(
                context,
                settings,
                settings.value.copy(
                    quietHoursEnabled = true,
                    quietHoursEndHour = hour,
                ),
            )
        },
        settings.value.quietHoursEndHour,
        0,
        false,
    ).show()
}

// The service's on/off switch: turning it on saves and starts the service, off stops it.
@Composable
internal fun WatchdogSettingsHeader(
    context: Context,
    onStatusMessage: (String) -> Unit,
    settings: MutableState<WatchdogSettings>,
) {
    OneUiCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("24/7 Watchdog", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.width(8.dp))
                    TierPill(TierBadge.PRO)
                }
                Text(
                    "Watches heat, screen-off drain and crash loops in the background and alerts you.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The status message is sent right after the update call for either new value. The
            // switch's checked state comes from settings.value, so the switch moves only when that
            // state changes.
            Switch(
                checked = settings.value.enabled,
                onCheckedChange = {
                    updateWatchdogSettings(context, settings, settings.value.copy(enabled = it))
                    onStatusMessage(if (it) "Watchdog started" else "Watchdog stopped")
                },
            )
        }
    }
}

@Composable
internal fun WatchdogSettingsToggles(
    vitals: DeviceVitalsSnapshot,
    context: Context,
    settings: MutableState<WatchdogSettings>,
) {
    // Wraps the shared settings body in a card. This is the only caller of SettingsTabContent in
    // this file.
    OneUiCard {
        SettingsTabContent(vitals, context, settings)
    }
}

// What the service may do on its own about a runaway app. Auto-stop is a Max feature, gated the
// same way as the battery automations.
@Composable
internal fun WatchdogSettingsActions(
    context: Context,
    onStatusMessage: (String) -> Unit,
    settings: MutableState<WatchdogSettings>,
) {
    OneUiCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Auto-stop Runaway Apps", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(8.dp))
                    TierPill(TierBadge.MAX)
                }
                Text(
                    "When the phone overheats, turns on Battery Saver and stops the app using 45%+ CPU; freezes apps that hit their crash-loop stop rule.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // For non-Max users the lambda posts a status message and returns before any update.
            // The switch then stays at its stored position, since checked reads settings.value.
            // The gate applies to turning the feature off as well as on.
            Switch(
                checked = settings.value.autoKillRunawayEnabled,
                onCheckedChange = {
                    if (!TierManager.isMax()) { onStatusMessage("Requires Max tier (switch in Gear Settings)"); return@Switch }
                    updateWatchdogSettings(context, settings, settings.value.copy(autoKillRunawayEnabled = it))
                    onStatusMessage(if (it) "Auto-stop enabled" else "Auto-stop disabled")
                },
            )
        }

        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Monitor Our Own Apps", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Lets the watchdog flag our companion apps as culprits too.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Unlike auto-stop, this switch has no tier check and sends no status message; it only
            // writes monitorOwnApps.
            Switch(
                checked = settings.value.monitorOwnApps,
                onCheckedChange = { updateWatchdogSettings(context, settings, settings.value.copy(monitorOwnApps = it)) },
            )
        }
    }
}

// One UI puts unused apps to sleep, which would stop the service; the note is shown on Samsung
// phones only and opens this app's details page, where battery use can be set to Unrestricted.
@Composable
internal fun WatchdogSettingsSamsungNote(isSamsung: Boolean, context: Context) {
    // Returning early renders nothing, so other devices get no card and no spacing from this
    // function.
    if (!isSamsung) return
    OneUiCard {
        Text("Samsung: keep the Watchdog awake", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        Text(
            "In App info → Battery, choose Unrestricted, and keep CyriZo off Sleeping apps so One UI doesn't stop the Watchdog.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Passing context.packageName points the details page at this app itself rather than at
        // any monitored app.
        OutlinedButton(
            onClick = { AndroidAppInfo.open(context, context.packageName) },
            shape = RoundedCornerShape(10.dp),
        ) { Text("Open App Info") }
    }
}
