/*
 * Adapts the charging-health card for use as a lazy-list item. It derives the two issue flags from
 * the nullable summary and wraps the card in a OneUiCard, passing every other argument through
 * unchanged.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.watchdog.ChargeHealthSummary
import com.cyrizo.app.core.watchdog.WatchdogSettings
import com.cyrizo.app.ui.components.OneUiCard

@Composable
internal fun LazyItemScope.BatteryWearHealthItem(
    summary: ChargeHealthSummary?,
    settings: WatchdogSettings,
    context: Context,
    onStatusMessage: (String) -> Unit,
    dismissedTips: MutableState<Boolean>,
) {
    // A null summary or a zero count both give false; for example, 3 samples gives true. With both
    // flags false, the card shows only the general tip.
    val hasFullPlugged = (summary?.fullPluggedSamples ?: 0) > 0
    val hasHotCharge = (summary?.hotChargeSamples ?: 0) > 0

    // Charging health tips card
    OneUiCard {
        BatteryWearHealthCard(
            hasFullPlugged = hasFullPlugged,
            hasHotCharge = hasHotCharge,
            summary = summary,
            settings = settings,
            context = context,
            onStatusMessage = onStatusMessage,
            dismissedTips = dismissedTips,
        )
    }
}
