/*
 * Shows and edits the scheduled auto-clean settings and lets the user run a sweep at once. The
 * settings are loaded once into a MutableState, and every change goes through
 * updateScheduledAutoCleanSettings, which writes the state before saving. runScheduledAutoClean
 * sets the running flag around AutoCleanWorker.runSafeAutoClean and then reloads the stored
 * settings, which is how the Last Run card picks up the new summary. The card body under the
 * header row comes from ScheduledAutoCleanCardContent, which shares the same scope and state
 * holders with the switch.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.AutoCleanCadence
import com.cyrizo.app.core.cleaner.AutoCleanConfig
import com.cyrizo.app.core.cleaner.AutoCleanSettings
import com.cyrizo.app.core.cleaner.AutoCleanWorker
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.components.TierPill
import com.cyrizo.app.ui.theme.OneUiDimens

@Composable
fun ScheduledAutoCleanScreen(onStatusMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once when the screen enters composition; after that, changes replace this state
    // directly rather than reloading it.
    val settings = remember { mutableStateOf(AutoCleanConfig.load(context)) }
    // running is what the button label reads through scheduledAutoCleanButtonContent.
    val running = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            OneUiCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Scheduled Auto-Clean", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    TierPill(TierBadge.PRO)
                    Spacer(Modifier.width(8.dp))
                    // Turning the schedule on or off saves at once, which enqueues or cancels the
                    // worker.
                    Switch(
                        checked = settings.value.enabled,
                        onCheckedChange = { updateScheduledAutoCleanSettings(context, settings, settings.value.copy(enabled = it)) },
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Invoked with this card's scope as receiver, so the body shares settings and
                // running with the switch above it.
                ScheduledAutoCleanCardContent(context, scope, onStatusMessage, settings, running)(this)
            }
        }
        item {
            OneUiCard {
                Text("Last Run", style = MaterialTheme.typography.titleMedium)
                // The summary changes only when settings is replaced, either by an update or by
                // the reload after a manual run.
                Text(
                    settings.value.lastRunSummary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows [newSettings] and saves them, which also schedules or cancels the periodic worker.
 */
internal fun updateScheduledAutoCleanSettings(
    context: Context,
    settings: MutableState<AutoCleanSettings>,
    newSettings: AutoCleanSettings,
) {
    // The state is written before the save, so the switch shows its new position without waiting
    // for the save and its scheduling.
    settings.value = newSettings
    AutoCleanConfig.save(context, newSettings)
}

@Composable
internal fun cadenceLabel(cadence: AutoCleanCadence) {
    // Draws only the cadence's label text and handles no selection.
    Text(cadence.label)
}

/**
 * Runs the same sweep the worker runs, now, then reloads the settings so the new last-run summary
 * shows.
 */
internal suspend fun runScheduledAutoClean(
    context: Context,
    onStatusMessage: (String) -> Unit,
    running: MutableState<Boolean>,
    settings: MutableState<AutoCleanSettings>,
) {
    // No try/finally surrounds the sweep, so if runSafeAutoClean throws, the exception reaches the
    // caller and running stays true.
    running.value = true
    val summary = AutoCleanWorker.runSafeAutoClean(context)
    settings.value = AutoCleanConfig.load(context)
    running.value = false
    // The status message is the summary string the sweep returned, and it is sent only after the
    // flag has been cleared.
    onStatusMessage(summary)
}

@Composable
internal fun RowScope.scheduledAutoCleanButtonContent(running: MutableState<Boolean>) {
    // The RowScope receiver lets this sit directly in a Button's content, which is a Row.
    Text(if (running.value) "Cleaning..." else "Run Now")
}
