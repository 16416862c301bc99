/*
 * Shows a compact button for one watchdog alert that puts the alert's package on the
 * DEFAULT_3_STRIKES policy, dismisses the alert and refreshes the caller's alert list.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.watchdog.ActiveWatchdogAlert
import com.cyrizo.app.core.watchdog.AppStrikePolicy
import com.cyrizo.app.core.watchdog.StopRulesEngine
import com.cyrizo.app.core.watchdog.CyriZoWatchdogService

/**
 * Callable only inside a lazy list item, given its LazyItemScope receiver.
 */
@Composable
fun LazyItemScope.ThreeStrikesButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    // Each tap stores the policy, dismisses by alert.id and rereads the active alerts after the
    // dismissal, and writing alerts.value triggers recomposition of screens reading that state.
    TextButton(
        onClick = {
            StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.DEFAULT_3_STRIKES)
            CyriZoWatchdogService.dismissAlert(context, alert.id)
            alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
        },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("3 STRIKES", style = MaterialTheme.typography.labelSmall, color = NeonGold) }
}
