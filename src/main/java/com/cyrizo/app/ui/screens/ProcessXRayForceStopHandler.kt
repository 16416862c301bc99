/*
 * Force-stops one process row through the engine's shell when invoked, reports success or the
 * shell's stderr through onStatusMessage, and then refreshes the process list with loadTop, using
 * the same loading, error and list holders.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyrizo.app.core.max.engine.MaxEngineManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProcessXRayForceStopHandler(
    private val scope: CoroutineScope,
    private val row: XRayProcessRow,
    private val onStatusMessage: (String) -> Unit,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val processes: MutableState<List<XRayProcessRow>>
) : Function0<Unit> {
    override fun invoke() {
        // The work runs in a coroutine on scope. The quoting turns a name like a'b into 'a'\''b',
        // which the shell reads back as a'b.
        scope.launch {
            // Quote the process name so it reaches the shell as a single argument.
            val r = MaxEngineManager.runShell("am force-stop '" + row.rawName.replace("'", "'\\''") + "'")
            onStatusMessage(
                (if (r.success)
                    "Force-stopped " + row.friendlyName
                else
                    "Failed: " + r.stderr)
            )
            // The list reloads after every attempt, whether or not the shell call succeeded.
            loadTop(scope, context, loading, errorMsg, processes)
        }
    }
}
