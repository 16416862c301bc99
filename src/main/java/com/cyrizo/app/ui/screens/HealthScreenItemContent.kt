package com.cyrizo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot

/**
 * Content for one lazy-list item: the active alerts banner, whose tap asks onToolClick to open
 * "Health Timeline".
 */
internal class HealthScreenItemContent(
    private val vitals: DeviceVitalsSnapshot,
    private val onToolClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The banner opens the timeline tool; the callback is kept until onToolClick changes.
        val onOpenTimeline: () -> Unit = remember(onToolClick) {
            { onToolClick("Health Timeline") }
        }
        ActiveAlertsBanner(vitals, onOpenTimeline)
    }
}
