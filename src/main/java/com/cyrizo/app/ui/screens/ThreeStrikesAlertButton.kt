/*
 * Shows a compact text button on a lazy-list row that puts one package back on the default
 * three-strike policy and clears that row's alert. A tap runs the same three steps as the other
 * policy buttons: it stores the policy, dismisses the alert by its id, and reloads the active
 * alerts into the shared state.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.watchdog.ActiveWatchdogAlert
import com.cyrizo.app.core.watchdog.AppStrikePolicy
import com.cyrizo.app.core.watchdog.StopRulesEngine
import com.cyrizo.app.core.watchdog.CyriZoWatchdogService

@Composable
fun LazyItemScope.ThreeStrikesAlertButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    val onClick = remember(context, pkg, alert) { {
        StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.DEFAULT_3_STRIKES)
        CyriZoWatchdogService.dismissAlert(context, alert.id)
        // The list is replaced as a whole rather than edited, so the state holds exactly what the
        // service returns after the dismissal.
        alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
    } }
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("3-strike") }
}
