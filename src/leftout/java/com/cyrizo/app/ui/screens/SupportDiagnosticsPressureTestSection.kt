/*
 * Renders a diagnostics panel that lets a user trigger simulated watchdog conditions and start or
 * stop a real CPU load test. Four outlined buttons each call one injection method on the watchdog
 * service with the given context, then report a fixed message through onStatusMessage. The load
 * test's state lives in three MutableState holders owned by the caller: a status string, a running
 * flag and the launched Job. Starting launches runCpuBurn in testScope on Dispatchers.Default and
 * hands it the status and running holders so it can update them; stopping cancels the stored job.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cyrizo.app.core.watchdog.CyriZoWatchdogService
import com.cyrizo.app.ui.theme.OneUiColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so it emits its rows and texts straight into the caller's column; the
 * caller must keep the three state holders alive across recompositions.
 */
@Composable
internal fun ColumnScope.SupportDiagnosticsPressureTestSection(
    onStatusMessage: (String) -> Unit,
    testScope: CoroutineScope,
    context: android.content.Context,
    cpuBurnStatus: MutableState<String>,
    cpuBurnRunning: MutableState<Boolean>,
    cpuBurnJob: MutableState<kotlinx.coroutines.Job?>
) {
    Text(
        "Nordwave Admin — Pressure-Test Suite",
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onSurface
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Safely test Watchdog alerts, 3-Strike pause choices, and live CPU load without risking hardware.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(10.dp))
    // Both buttons use weight(1f), so each gets half the row width after the 8dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = { CyriZoWatchdogService.injectTestOverheat(context); onStatusMessage("Injected 114°F Overheat test — check Health Home!") },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp)
        ) { Text("🌡️ Overheat", style = MaterialTheme.typography.labelLarge) }
        OutlinedButton(
            onClick = { CyriZoWatchdogService.injectTestSustainedDrain(context); onStatusMessage("Injected 1850 mA Idle Drain test — check Health Home!") },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp)
        ) { Text("⚡ 1850 mA Drain", style = MaterialTheme.typography.labelLarge) }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The strike count returned by the injection call is put into the message, so a return of
        // 2 reads "Strike 2/3".
        OutlinedButton(
            onClick = { 
                val strike = CyriZoWatchdogService.injectTestThreeStrikeLoop(context)
                onStatusMessage("Injected Crash-Loop Strike $strike/3 — check Health Home!") 
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp)
        ) { Text("🔄 3-Strike Crash-Loop", style = MaterialTheme.typography.labelLarge) }
        OutlinedButton(
            onClick = { CyriZoWatchdogService.injectTestChargeGuardrail(context); onStatusMessage("Injected Soft 99% Charge Reminder — check Health Home!") },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp)
        ) { Text("💡 Soft 99% Alert", style = MaterialTheme.typography.labelLarge) }
    }
    
    Spacer(Modifier.height(10.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(10.dp))
    // Reading cpuBurnStatus and cpuBurnRunning here makes this text recompose whenever either
    // holder changes, including changes made from runCpuBurn.
    Text(
        text = "Controlled Real CPU Load: ${cpuBurnStatus.value}",
        style = MaterialTheme.typography.bodySmall,
        color = if (cpuBurnRunning.value) OneUiColors.statusAttention else MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(6.dp))
    Button(
        onClick = {
            if (cpuBurnRunning.value) {
                // Coroutine cancellation is cooperative, so the flag and status are reset here at
                // once instead of waiting for the job to end; a null job is skipped by the safe
                // call.
                cpuBurnJob.value?.cancel()
                cpuBurnRunning.value = false
                cpuBurnStatus.value = "Stopped by user"
                onStatusMessage("CPU load test stopped")
            } else {
                // The flag is set before launching so a second tap goes to the stop branch.
                cpuBurnRunning.value = true
                cpuBurnStatus.value = "Running 4 math workers (auto-stops at 109°F)..."
                // The job is stored so the stop branch can cancel it; each start replaces the
                // previous reference.
                cpuBurnJob.value = testScope.launch(Dispatchers.Default) {
                    runCpuBurn(
                        context = context,
                        status = cpuBurnStatus,
                        running = cpuBurnRunning
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (cpuBurnRunning.value) OneUiColors.statusCritical else MaterialTheme.colorScheme.primary
        )
    ) {
        // The flag is read once so the label and its colour always describe the same state.
        val runningNow = cpuBurnRunning.value
        Text(
            text = if (runningNow) "⏹️ Stop CPU Load" else "🔥 Start CPU Load (4-core burn)",
            color = if (runningNow) Color.White else MaterialTheme.colorScheme.onPrimary
        )
    }
}
