/*
 * Shows a compact text button on a lazy-list row that sets one package's strike policy to exempt
 * and clears that row's alert. A tap stores the policy, dismisses the alert by its id, then
 * reloads the active alerts into the shared state so the list recomposes.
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
fun LazyItemScope.ExemptAlertButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    // The outer braces are remember's block and the inner braces are the cached click lambda,
    // which is rebuilt only when context, pkg or alert changes.
    val onClick = remember(context, pkg, alert) { {
        StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.EXEMPT)
        CyriZoWatchdogService.dismissAlert(context, alert.id)
        alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
    } }
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("Exempt") }
}
