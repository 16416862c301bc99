/*
 * Shows a compact text button on a lazy-list row that switches one package to the
 * first-offence-stop policy and clears that row's alert. A tap stores the policy, dismisses the
 * alert by its id, and then fetches the active alerts again into the shared state. The fetch comes
 * after the dismissal because of this order.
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
fun LazyItemScope.FirstOffenceStopAlertButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    // The lambda is keyed on context, pkg and alert only, so alerts is captured but is not a key.
    val onClick = remember(context, pkg, alert) { {
        StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.FIRST_OFFENCE_STOP)
        CyriZoWatchdogService.dismissAlert(context, alert.id)
        alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
    } }
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("1st-offence stop") }
}
