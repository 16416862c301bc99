/*
 * Shows a compact button for one watchdog alert that marks the alert's package EXEMPT, dismisses
 * the alert and reloads the active alerts into the caller's shared state.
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
 * The LazyItemScope receiver means this can only be called from inside a lazy list item, and
 * alerts is list state owned by the caller.
 */
@Composable
fun LazyItemScope.ExemptAppButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    // The active list is reread only after dismissAlert runs, and writing alerts.value makes every
    // reader of that state recompose with the new list.
    TextButton(
        onClick = {
            StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.EXEMPT)
            CyriZoWatchdogService.dismissAlert(context, alert.id)
            alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
        },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("EXEMPT (KEEP RUNNING)", style = MaterialTheme.typography.labelSmall, color = Cyan) }
}
