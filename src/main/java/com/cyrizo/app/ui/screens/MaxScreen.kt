/*
 * Shows the Max engine screen as a scrolling list with a status and setup panel followed by a
 * tools list. Engine status is collected from MaxEngineManager's status flow. The screen holds
 * developer-option and action-feedback state and hands the state holders themselves to the panel,
 * so both sides read and write the same values. A lifecycle observer re-reads both values on each
 * resume. Shell verification and engine start run as coroutines and report progress through the
 * shared feedback state.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxEngineState
import com.cyrizo.app.ui.theme.LocalCyriZoSkin
import com.cyrizo.app.ui.theme.OneUiDimens
import kotlinx.coroutines.launch

@Composable
fun MaxScreen(
    onToolClick: (String) -> Unit,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val skin = LocalCyriZoSkin.current

    val statusState = MaxEngineManager.status.collectAsState()
    // Any state other than CONNECTED counts as disconnected, and the value is recomputed whenever
    // the collected status emits.
    val connected = statusState.value.state == MaxEngineState.CONNECTED
    // The remember block reads developer options only on first composition; later changes arrive
    // only through the resume observer below.
    val devOptionsState = remember { mutableStateOf(MaxEngineManager.isDeveloperOptionsEnabled(context)) }
    var devOptionsEnabled by devOptionsState
    // The panel's setup card writes feedback itself, so it gets the holder rather than the value.
    val actionFeedbackState = remember { mutableStateOf<String?>(null) }
    var actionFeedback by actionFeedbackState

    // Re-read developer options and engine status whenever the screen resumes
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                devOptionsEnabled = MaxEngineManager.isDeveloperOptionsEnabled(context)
                MaxEngineManager.refreshStatus(context)
            }
        }
        // The effect is keyed on lifecycleOwner, so a new owner disposes this observer and
        // registers a fresh one, and no observer outlives the screen.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            horizontal = OneUiDimens.screenHorizontalPadding,
            vertical = 12.dp
        ),
        verticalArrangement = Arrangement.spacedBy(OneUiDimens.sectionSpacing)
    ) {
        // Because this is a list item, spacedBy adds sectionSpacing after it, which pushes the
        // panel down by that gap on top of the 12dp vertical padding.
        item { Spacer(Modifier.height(0.dp)) }

        item {
            // Both callbacks launch in the screen's composition scope, so a running action is
            // cancelled if MaxScreen leaves composition.
            MaxScreenPanel(
                connected = connected,
                cardSkin = skin,
                statusState = statusState,
                actionFeedback = actionFeedbackState,
                devOptionsEnabled = devOptionsState,
                onVerifyShell = {
                    coroutineScope.launch { verifyShellAccess { actionFeedback = it } }
                },
                onStartEngine = {
                    coroutineScope.launch { startMaxEngine(context) { actionFeedback = it } }
                },
                context = context
            )
        }

        item {
            MaxScreenTools(onToolClick = onToolClick)
        }
    }
}

internal suspend fun verifyShellAccess(actionFeedback: (String) -> Unit) {
    // The result is reported with stdout trimmed on success, or with stderr shown unchanged on
    // failure.
    val res = MaxEngineManager.runShell("id && uname -r")
    actionFeedback(
        if (res.success) "Verified: ${res.stdout.trim()}"
        else "Test error: ${res.stderr}"
    )
}

internal suspend fun startMaxEngine(context: Context, actionFeedback: (String) -> Unit) {
    // Feedback is set before the suspending call so progress shows while it runs; the first
    // element of the returned pair is ignored, and only the message is reported.
    actionFeedback("Starting Max Engine...")
    val (_, msg) = MaxEngineManager.startServerViaWirelessAdb(context)
    actionFeedback(msg)
}
