/*
 * Shows a compact text button on a lazy-list row that sets one package's policy to keep frozen,
 * freezes the package at once and clears that row's alert. The policy is stored before the freeze,
 * and the alert list is reloaded last, so it is read after both changes and the dismissal.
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
fun LazyItemScope.KeepFrozenAlertButton(
    context: Context,
    pkg: String,
    alert: ActiveWatchdogAlert,
    alerts: MutableState<List<ActiveWatchdogAlert>>
) {
    val onClick = remember(context, pkg, alert) { {
        StopRulesEngine.setPolicy(context, pkg, AppStrikePolicy.KEEP_FROZEN)
        // freezeApp takes only the package name, while the other calls here also pass the Context.
        StopRulesEngine.freezeApp(pkg)
        CyriZoWatchdogService.dismissAlert(context, alert.id)
        // Assigning a new list to the MutableState makes every composable that reads alerts
        // recompose with it.
        alerts.value = CyriZoWatchdogService.getActiveAlerts(context)
    } }
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("Keep frozen") }
}
