/*
 * Zero-argument callback that sets one fixed app as the inspected app in shared Compose state.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.apps.AuditedAppInfo

internal class SelectInspectedAppAction(
    private val inspectedApp: MutableState<AuditedAppInfo?>,
    private val app: AuditedAppInfo,
) : () -> Unit {
    /**
     * Each call replaces whatever app was selected before, or a null selection.
     */
    override fun invoke() { inspectedApp.value = app }
}
