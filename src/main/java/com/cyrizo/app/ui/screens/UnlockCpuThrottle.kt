package com.cyrizo.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyrizo.app.core.max.engine.MaxEngineManager

import kotlinx.coroutines.CoroutineScope

// Clears the global device performance restriction, reports the outcome, then refreshes the readings.
suspend fun unlockCpuThrottle(onStatusMessage: (String) -> Unit, scope: CoroutineScope, context: Context, loading: MutableState<Boolean>, totalRamGb: MutableState<Int>, restrictedPerf: MutableState<String>, cpuLines: MutableState<List<String>>, swapInfo: MutableState<String>) {
    val r = MaxEngineManager.runShell("settings put global restricted_device_performance 0,0")
    // On failure the shell's stderr is passed on verbatim so the user sees the reason.
    onStatusMessage(if (r.success) "Unlocked 70% CPU cap!" else "Failed: ${r.stderr}")
    // Runs even when the write failed, so the shown readings always reflect the device's actual
    // state afterwards.
    inspectCpuThrottle(scope, context, loading, totalRamGb, restrictedPerf, cpuLines, swapInfo)
}

// The Try Remove Shortcut button's coroutine body: the unlock above, on the card's own holders.
internal fun unlockCpuThrottleBlock(onStatusMessage: (String) -> Unit, scope: CoroutineScope, context: Context, loading: MutableState<Boolean>, totalRamGb: MutableState<Int>, restrictedPerf: MutableState<String>, cpuLines: MutableState<List<String>>, swapInfo: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    unlockCpuThrottle(onStatusMessage, scope, context, loading, totalRamGb, restrictedPerf, cpuLines, swapInfo)
}
