/*
 * Builds a scrollable screen from a DeviceVitalsSnapshot and lists the watchdog's active alerts.
 * HealthScreen maps the verdict severity to a colour and an icon. It then stacks, in order: a top
 * spacer, the item from HealthScreenItemContent, a verdict card, every category of readings, and a
 * tool deck whose rows pass a tool name back through onToolClick. ActiveAlertsBanner keeps the
 * current alert list in local Compose state. It re-reads that list when its refreshKey changes,
 * and again after every dismiss or per-app action, so an alert that was acted on drops out of the
 * card. The card draws nothing while the list is empty.
 */
package com.cyrizo.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.core.vitals.VitalMetric
import com.cyrizo.app.core.watchdog.CyriZoWatchdogService
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiSectionHeader
import com.cyrizo.app.ui.components.OneUiToolRow
import com.cyrizo.app.ui.components.OneUiUsageBar
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.OneUiDimens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless apart from the list state. Everything shown comes from the vitals argument, and every
 * tool tap goes out through onToolClick. The caller may pass its own listState, which lets it keep
 * or restore the scroll position while this screen leaves and re-enters composition.
 */
@Composable
fun HealthScreen(
    vitals: DeviceVitalsSnapshot,
    onToolClick: (String) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    // Both mappings are when expressions with no else branch, so they compile only while they
    // cover every severity. A new HealthSeverity value must be given a colour here and an icon
    // below before the build succeeds.
    val verdictColor = when (vitals.verdict.severity) {
        HealthSeverity.NOMINAL   -> OneUiColors.statusNominal
        HealthSeverity.ATTENTION -> OneUiColors.statusAttention
        HealthSeverity.CRITICAL  -> OneUiColors.statusCritical
    }
    val verdictIcon = when (vitals.verdict.severity) {
        HealthSeverity.NOMINAL   -> Icons.Rounded.CheckCircle
        HealthSeverity.ATTENTION -> Icons.Rounded.Warning
        HealthSeverity.CRITICAL  -> Icons.Rounded.Error
    }

    // Items are separated by sectionSpacing. The 12.dp vertical content padding adds to that
    // spacing at the top and bottom edges rather than replacing it.
    LazyColumn(
        modifier       = modifier.fillMaxSize(),
        state          = listState,
        contentPadding = PaddingValues(horizontal = OneUiDimens.screenHorizontalPadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(OneUiDimens.sectionSpacing),
    ) {
        // Sits above the first real item, so the first content starts 12.dp of padding plus 4.dp
        // plus one sectionSpacing gap below the top.
        item { Spacer(Modifier.height(4.dp)) }

        // The banner re-reads alerts whenever the snapshot changes, so each new snapshot also
        // refreshes the alert list.
        item { HealthScreenItemContent(vitals, onToolClick)(this) }

        // The verdict content runs inside the OneUiCard slot and receives the colour and icon
        // worked out above, so the card follows the snapshot's severity.
        item {
            OneUiCard { HealthScreenVerdictContent(verdictColor, verdictIcon, vitals)(this) }
        }

        item {
            // All categories are emitted inside this single lazy item, so they compose and scroll
            // as one block rather than as separate list entries. Map order from byCategory decides
            // the order of the sections on screen.
            vitals.byCategory().forEach { (category, metrics) ->
                CategorySection(category = category, metrics = metrics)
            }
        }

        item {
            RecommendationDeck(onToolClick = onToolClick)
        }
    }
}

/**
 * Shows one row per active watchdog alert. Tapping a row calls onInspectTimeline with no argument,
 * so the same handler runs whichever alert was tapped. Changing refreshKey to a value that is not
 * equal to the previous one forces a re-read.
 */
@Composable
fun ActiveAlertsBanner(
    refreshKey: Any,
    onInspectTimeline: () -> Unit,
) {
    // The context taken from composition is used for every watchdog call and every app action in
    // this card, including those inside click lambdas.
    val context = LocalContext.current
    // The alerts are read during composition so the first frame already shows them. The state is
    // remembered without a key, so it changes only through the effect below or the buttons. The
    // state object itself is handed to the stop-rule buttons, which write the re-read list into it.
    val alertsState = remember { mutableStateOf(CyriZoWatchdogService.getActiveAlerts(context)) }
    var alerts by alertsState

    // The effect restarts when refreshKey stops being equal to its previous value. It also runs
    // once on first composition, which reads the list again just after the remember initializer
    // did.
    LaunchedEffect(refreshKey) {
        alerts = CyriZoWatchdogService.getActiveAlerts(context)
    }

    // The early return comes after the effect has been registered, so an empty banner still
    // re-reads when refreshKey changes. If alerts come back, the card appears again.
    if (alerts.isEmpty()) return

    // Remembered so the formatter is not rebuilt on every recomposition. The pattern shows hour,
    // minutes and marker, for example 3:07 PM, in the default locale.
    val timeFmt = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }

    OneUiCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(OneUiColors.statusCritical.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The circle badge shows the raw count, so three alerts show 3 in a 28.dp
                    // circle tinted with the critical colour at 20% alpha.
                    Text(
                        text = alerts.size.toString(),
                        color = OneUiColors.statusCritical,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    // A count of 1 drops the number from the title. Three alerts read as "3 Active
                    // Alerts (Icon Badge)".
                    Text(
                        text = if (alerts.size == 1) "Active Alert (Icon Badge)" else "${alerts.size} Active Alerts (Icon Badge)",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = OneUiColors.statusCritical,
                    )
                    Text(
                        text = "Tap an alert to inspect Timeline, or dismiss to clear badge",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Clears the local list directly instead of re-reading it, so the card disappears on
            // this recomposition whatever the service returns afterwards.
            TextButton(onClick = {
                CyriZoWatchdogService.dismissAllAlerts(context)
                alerts = emptyList()
            }) {
                Text("CLEAR ALL", style = MaterialTheme.typography.labelSmall, color = OneUiColors.statusCritical)
            }
        }

        Spacer(Modifier.height(8.dp))

        // A divider is drawn only before the second and later rows, never above the first.
        alerts.forEachIndexed { idx, alert ->
            if (idx > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                )
            }
            // The clip comes before clickable, so the press ripple follows the rounded corners.
            // The padding comes after clickable, so it stays inside the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onInspectTimeline() }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Urgent alerts use the critical tint. All others use the attention tint.
                Icon(
                    Icons.Rounded.NotificationsActive,
                    contentDescription = null,
                    tint = if (alert.isUrgent) OneUiColors.statusCritical else OneUiColors.statusAttention,
                    modifier = Modifier.padding(top = 2.dp).size(18.dp),
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = alert.title,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // postedAtMs is passed to Date, which reads it as milliseconds since the
                        // epoch, and is then formatted with the remembered pattern.
                        Text(
                            text = timeFmt.format(Date(alert.postedAtMs)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = alert.body,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The detail line appears only when it adds text. It is skipped when blank,
                    // and also when it repeats the body word for word.
                    if (alert.detail.isNotBlank() && alert.detail != alert.body) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = alert.detail,
                            style = MaterialTheme.typography.bodySmall,
                            color = OneUiColors.accentBlue,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Copying the property into a local val lets the isNullOrBlank check
                    // smart-cast pkg to a non-null String for every button lambda below.
                    val pkg = alert.packageName
                    // Alerts without a package name get no action strip at all.
                    if (!pkg.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            item {
                                // Each action follows the same order: open the system screen for
                                // pkg, dismiss this alert by id, then re-read the list. The
                                // acted-on alert therefore leaves the card, while any other alerts
                                // stay.
                                FilledTonalButton(
                                    onClick = {
                                        com.cyrizo.app.core.system.AndroidAppInfo.open(context, pkg)
                                        CyriZoWatchdogService.dismissAlert(context, alert.id)
                                        alerts = CyriZoWatchdogService.getActiveAlerts(context)
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                                ) {
                                    Text("App Info", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            item {
                                FilledTonalButton(
                                    onClick = {
                                        com.cyrizo.app.core.system.AndroidAppInfo.openStorage(context, pkg)
                                        CyriZoWatchdogService.dismissAlert(context, alert.id)
                                        alerts = CyriZoWatchdogService.getActiveAlerts(context)
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                                ) {
                                    Text("Storage", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            item {
                                FilledTonalButton(
                                    onClick = {
                                        com.cyrizo.app.core.system.AndroidAppInfo.uninstall(context, pkg)
                                        CyriZoWatchdogService.dismissAlert(context, alert.id)
                                        alerts = CyriZoWatchdogService.getActiveAlerts(context)
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                                ) {
                                    Text("Uninstall", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            item {
                                TextButton(
                                    onClick = {
                                        com.cyrizo.app.core.system.AndroidAppInfo.launch(context, pkg)
                                        CyriZoWatchdogService.dismissAlert(context, alert.id)
                                        alerts = CyriZoWatchdogService.getActiveAlerts(context)
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                                ) {
                                    Text("Launch", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            item {
                                // getSystemService can return null, so the safe call skips the
                                // copy in that case. Unlike the other actions, copying does not
                                // dismiss the alert.
                                TextButton(
                                    onClick = {
                                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                                        clipboard?.setPrimaryClip(ClipData.newPlainText("package", pkg))
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                                ) {
                                    Text("Copy Package", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            // Stop rules for the named app: each stores its policy, dismisses
                            // this alert and re-reads the list into the shared state.
                            item { ThreeStrikesAlertButton(context, pkg, alert, alertsState) }
                            // Each of these buttons is given the state object rather than its
                            // value, so it can write the re-read list straight into the card's
                            // state.
                            item { FirstOffenceStopAlertButton(context, pkg, alert, alertsState) }
                            item { KeepFrozenAlertButton(context, pkg, alert, alertsState) }
                            item { ExemptAlertButton(context, pkg, alert, alertsState) }
                        }
                    }
                }
                // Dismisses only this alert. The re-read keeps any alerts that the service still
                // reports as active.
                IconButton(
                    onClick = {
                        CyriZoWatchdogService.dismissAlert(context, alert.id)
                        alerts = CyriZoWatchdogService.getActiveAlerts(context)
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    // Unlike the row icon, this one has a content description, so accessibility
                    // services announce the control as Dismiss.
                    Icon(Icons.Rounded.Close, contentDescription = "Dismiss", modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

/**
 * One category of the snapshot: its header, then a label/value line per reading. A reading that
 * carries a used fraction also gets a usage bar, which turns to the attention colour past 90%.
 */
@Composable
private fun CategorySection(category: String, metrics: List<VitalMetric>) {
    OneUiSectionHeader(title = category)
    OneUiCard {
        // The 10.dp gap is added only between readings, so the first one sits flush with the
        // card's top padding.
        metrics.forEachIndexed { idx, metric ->
            if (idx > 0) Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(metric.label, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                Text(metric.value, style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            }
            // A reading with a null usedFraction shows just its label and value line, with no bar.
            metric.usedFraction?.let { used ->
                Spacer(Modifier.height(6.dp))
                OneUiUsageBar(
                    progress = used,
                    color = if (used > 0.9f) OneUiColors.statusAttention else MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * The Health tools, each row handing CyriZoApp.onToolClick a name it routes (the PRO ones go
 * through its tier gate there).
 */
@Composable
private fun RecommendationDeck(onToolClick: (String) -> Unit) {
    OneUiSectionHeader(title = "Recommended")
    OneUiCard {
        // The string passed to onToolClick is the same literal as the row title, so renaming a
        // title means changing both strings to keep the routing in step.
        OneUiToolRow(
            icon = Icons.Rounded.Timeline,
            iconTint = OneUiColors.accentBlue,
            title = "Health Timeline",
            subtitle = "Offline vitals history: heat, drain and flagged events",
            tier = TierBadge.PRO,
            onClick = { onToolClick("Health Timeline") },
        )
        OneUiToolRow(
            icon = Icons.Rounded.BatteryChargingFull,
            iconTint = OneUiColors.statusNominal,
            title = "Battery Wear & Charge Health",
            subtitle = "Charging habits that age the battery, and how to ease them",
            tier = TierBadge.PRO,
            onClick = { onToolClick("Battery Wear & Charge Health") },
        )
        OneUiToolRow(
            icon = Icons.Rounded.Shield,
            iconTint = OneUiColors.statusAttention,
            title = "Overheat & Idle Drain Watchdog",
            subtitle = "24/7 alerts for heat, screen-off drain and crash loops",
            tier = TierBadge.PRO,
            onClick = { onToolClick("Overheat & Idle Drain Watchdog") },
        )
        // Passes no tier, so OneUiToolRow's default applies. It also turns off the divider,
        // because this is the last row in the card.
        OneUiToolRow(
            icon = Icons.Rounded.History,
            iconTint = OneUiColors.accentBlue,
            title = "App Forensic History",
            subtitle = "Which apps used time, data and power",
            showDivider = false,
            onClick = { onToolClick("App Forensic History") },
        )
    }
}
