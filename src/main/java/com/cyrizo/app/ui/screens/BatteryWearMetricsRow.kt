/*
 * Shows two equal-width metric tiles side by side, both built from one vitals snapshot. The power
 * tile changes its label and accent colour depending on whether the device is charging. The
 * temperature tile uses the unit chosen in the watchdog settings.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.OneUiMetricTile
import com.cyrizo.app.ui.theme.OneUiColors
import kotlin.math.abs

@Composable
fun ColumnScope.BatteryWearMetricsRow(
    vitals: DeviceVitalsSnapshot,
    settings: WatchdogSettings,
) {
    // Both tiles use weight 1f, so they split the row width evenly after the 10dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The current is shown with abs, so only its size appears and its sign never does; for
        // example, -850 mA is shown as "850 mA".
        OneUiMetricTile(
            label = if (vitals.isCharging) "CHARGE SPEED" else "DRAIN RATE",
            value = "%.1f W".format(vitals.powerWatts),
            subvalue = "${abs(vitals.currentMa)} mA • ${"%.2f".format(vitals.batteryVoltageV)} V",
            accent = if (vitals.isCharging) OneUiColors.statusNominal else MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
        OneUiMetricTile(
            label = "BATTERY TEMP",
            value = WatchdogConfig.formatTemp(vitals.batteryTempC, settings.useFahrenheit),
            subvalue = "${vitals.batteryPercent}% • ${vitals.thermalLabel}",
            accent = when {
                // This test always uses the raw Celsius value, even when Fahrenheit is shown. So
                // 39.0 turns the tile to attention, while 38.9 stays nominal.
                vitals.batteryTempC >= 39f -> OneUiColors.statusAttention
                else -> OneUiColors.statusNominal
            },
            modifier = Modifier.weight(1f),
        )
    }
}
