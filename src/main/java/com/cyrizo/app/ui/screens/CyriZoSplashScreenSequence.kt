/*
 * Steps a status line through three messages on a fixed timeline, then raises modulesReady so the
 * caller sees it through the shared ref.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun runSplashSequence(
    modulesReady: Ref.BooleanRef,
    statusLine: MutableState<String>,
) {
    delay(500)
    statusLine.value = "Checking thermal & battery sensors…"
    delay(750)
    statusLine.value = "Mapping internal storage & health…"
    delay(850)
    statusLine.value = "Arming CyriZo modules…"
    delay(600)
    // The flag is set only after 500 + 750 + 850 + 600 = 2700 ms; if the coroutine is cancelled
    // during any delay, it stays false.
    modulesReady.element = true
}
