/*
 * Renders one lazy-list card that shows a CPU-cap tile and a total-RAM tile, with buttons to
 * re-inspect and, when a cap is flagged, to try removing it. The constructor's MutableState
 * objects are shared: the Inspect button passes them to inspectCpuThrottle, and the second button
 * passes them to unlockCpuThrottleBlock. The tiles read restrictedPerf and totalRamGb during
 * composition, so they redraw when either is updated. Rendering happens through invoke, which
 * needs a LazyItemScope receiver.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiMetricTile
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * hasSamsungCap is a plain Boolean rather than state, so the ACTIVE/OFF badge, its color and the
 * second button stay fixed for this instance even if restrictedPerf changes after an inspection.
 */
class CpuThrottleInspectorItem(
    val hasSamsungCap: Boolean,
    val scope: CoroutineScope,
    val onStatusMessage: (String) -> Unit,
    val context: Context,
    val loading: MutableState<Boolean>,
    val totalRamGb: MutableState<Int>,
    val restrictedPerf: MutableState<String>,
    val cpuLines: MutableState<List<String>>,
    val swapInfo: MutableState<String>,
) {
    /**
     * Because invoke is an operator extension on LazyItemScope, it can only be called from inside
     * a lazy list item content block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        OneUiCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("CPU Speed Cap & RAM Plus", style = MaterialTheme.typography.titleLarge)
                // This button hands over only the scope, context and the five states, not
                // onStatusMessage.
                OutlinedButton(
                    onClick = {
                        inspectCpuThrottle(
                            scope,
                            context,
                            loading,
                            totalRamGb,
                            restrictedPerf,
                            cpuLines,
                            swapInfo
                        )
                    },
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Inspect") }
            }
            Spacer(Modifier.height(10.dp))
            // Both tiles take weight(1f), so they split the row width equally after the 10 dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // restrictedPerf is shown raw after "Value: ". For the second tile, a totalRamGb
                // of 10 shows "RAM Plus: Recommend OFF" and 9 shows "RAM Plus: Helpful".
                OneUiMetricTile(
                    "70% CPU CAP",
                    if (hasSamsungCap) "ACTIVE" else "OFF",
                    "Value: ${restrictedPerf.value}",
                    if (hasSamsungCap) OneUiColors.statusCritical else OneUiColors.statusNominal,
                    Modifier.weight(1f)
                )
                // With 10 GB or more of physical RAM, RAM Plus is suggested to be turned off
                OneUiMetricTile(
                    "TOTAL RAM",
                    "${totalRamGb.value} GB",
                    if (totalRamGb.value >= 10) "RAM Plus: Recommend OFF" else "RAM Plus: Helpful",
                    MaterialTheme.colorScheme.primary,
                    Modifier.weight(1f)
                )
            }
            if (hasSamsungCap) {
                Spacer(Modifier.height(10.dp))
                // unlockCpuThrottleBlock runs inside the click handler to build a fresh suspend
                // block on every click. That block is then launched in scope, and it also receives
                // onStatusMessage.
                Button(
                    onClick = {
                        scope.launch(
                            block = unlockCpuThrottleBlock(
                                onStatusMessage, scope,
                                context,
                                loading,
                                totalRamGb,
                                restrictedPerf,
                                cpuLines,
                                swapInfo
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Try Remove Shortcut") }
            }
        }
    }
}
