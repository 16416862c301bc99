/*
 * Shows a compact button for one watchdog alert that sets the alert's package to the
 * FIRST_OFFENCE_STOP policy, dismisses the alert and refreshes the caller's alert list.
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
 * Must be called inside a lazy list item because of its LazyItemScope receiver, and alerts is the
 * list state shared with the caller.
 */
@Composable
fun LazyItemScope.FirstOffenceStopButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    // Each tap stores the policy first and then dismisses the alert, and only then fetches the
    // list, so the fresh list is read after the dismissal.
    TextButton(
        onClick = {
            StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.FIRST_OFFENCE_STOP)
            CyriZoWatchdogService.dismissAlert(context, alert.id)
            alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
        },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("STOP AT FIRST OFFENCE", style = MaterialTheme.typography.labelSmall, color = NeonRed) }
}
