/*
 * Renders, as a lazy-list item, a card saying the Max Engine is paused, with a button that tries
 * to start it. The screen supplies the coroutine scope, context, status callback and scan
 * function. The button's coroutine asks the engine manager to start, hands back its message, then
 * runs the scan so the screen can refresh.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.cleaner.DeepCorpseItem
import com.cyrizo.app.core.cleaner.StorageMapBlock
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.theme.OneUiColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeepStorageMapAndCorpsesItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onStatusMessage: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val engineOk: MutableState<Boolean>,
    private val corpses: MutableState<List<DeepCorpseItem>>,
    private val blocks: MutableState<List<StorageMapBlock>>,
    // The screen's scan over loading, engineOk, corpses and blocks.
    private val scan: () -> Unit,
) {
    /**
     * As a LazyItemScope extension it can only be called from inside a lazy list item block, and
     * it reads none of the held state.
     */
    @Composable
    fun LazyItemScope.Content() {
        OneUiCard {
            Text(
                "Max Engine is paused",
                color = OneUiColors.statusCritical,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = {
                    scope.launch {
                        // Start the engine over wireless ADB, report its message, then rescan.
                        val (_, msg) = MaxEngineManager.startServerViaWirelessAdb(context)
                        onStatusMessage(msg)
                        // Runs in the same coroutine after onStatusMessage, so the message is
                        // posted before the rescan begins.
                        scan()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Start Max Engine")
            }
        }
    }
}
