/*
 * Shows a compact button for one watchdog alert that sets the alert's package to KEEP_FROZEN, asks
 * the rules engine to freeze it, dismisses the alert and refreshes the caller's alert list.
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

@Composable
fun LazyItemScope.KeepFrozenAppButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    // This is the only button among these four that calls freezeApp, right after saving the policy
    // and before the alert is dismissed, and the list is reread last so the assignment to
    // alerts.value recomposes its readers.
    TextButton(
        onClick = {
            StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.KEEP_FROZEN)
            StopRulesEngine.freezeApp(pkg)
            CyriZoWatchdogService.dismissAlert(context, alert.id)
            alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
        },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("KEEP FROZEN", style = MaterialTheme.typography.labelSmall, color = NeonRed) }
}
