package com.cyrizo.app.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.max.engine.MaxEngineStatus
import com.cyrizo.app.core.max.engine.MaxPairingService
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.CyriZoSkin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the card in one of three states. isConnected takes precedence, so devOptionsEnabled is
 * only consulted while not connected.
 */
private class MaxScreenCardContent(
    private val isConnected: Boolean,
    private val scope: CoroutineScope,
    private val skin: CyriZoSkin,
    private val engineStatus: State<MaxEngineStatus>,
    private val actionFeedback: MutableState<String?>,
    private val devOptionsEnabled: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * Declared on ColumnScope so the header, spacer and action area are emitted straight into the
     * caller's Column rather than a new container.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ── Header row with icon + status ────────────────────────────────────
        val statusColor = if (isConnected) OneUiColors.statusNominal else skin.neonPrimary
        Row(verticalAlignment = Alignment.CenterVertically) {
            // statusColor at 16% alpha forms the circle behind the icon tinted with the same
            // colour, so both switch together with isConnected.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(statusColor.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (isConnected) Icons.Rounded.CheckCircle else Icons.Rounded.Bolt,
                    contentDescription = null,
                    modifier = Modifier.size(25.dp),
                    tint = statusColor,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the texts the width left after the 46dp icon and the 14dp spacer,
            // so long status lines wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                // The uid is read from engineStatus only in the connected title.
                Text(
                    if (isConnected) "Max Engine Operational (uid ${engineStatus.value.uid})" else "Max Engine Ready",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(4.dp))
                // A non-null actionFeedback hides the engine's statusDetail until it is reset to
                // null.
                Text(
                    actionFeedback.value ?: engineStatus.value.statusDetail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── Action area: three distinct UI states ────────────────────────────
        if (isConnected) {
            // State C: already connected
            Button(
                onClick = { scope.launch { runEngineCheck(actionFeedback) } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OneUiColors.statusNominal,
                    contentColor = Color(0xFF06080D),
                ),
            ) { Text("Check Engine", fontWeight = FontWeight.Bold) }

        } else if (!devOptionsEnabled.value) {
            // State A: Developer Options still OFF.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Step 1 of 2: Turn On Developer Options (15 sec)",
                    color = OneUiColors.statusAttention,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Android hides Wireless Debugging until Developer Options is unlocked once:\n" +
                    "1. Tap \"Open About Device\" below\n" +
                    "2. Tap \"Software information\" (if shown)\n" +
                    "3. Tap \"Build number\" 7 times (enter PIN if asked)\n" +
                    "4. Come right back here — Step 2 will unlock automatically!",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // Only Developer Options unlocks Step 2. Nothing in this card writes
                // devOptionsEnabled, so this button only opens Settings.
                Button(
                    onClick = {
                        // Open About Device; if that fails, fall back to the main Settings page.
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity;
                            // without it, startActivity throws. If no activity handles this
                            // action, the catch falls back to the main Settings page.
                            context.startActivity(
                                Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: Throwable) {
                            // If the main Settings page cannot open either, the click does nothing
                            // visible and nothing is reported.
                            try {
                                context.startActivity(
                                    Intent(Settings.ACTION_SETTINGS)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            } catch (_: Throwable) { /* nothing else to try */ }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = skin.neonPrimary,
                        contentColor = Color(0xFF06080D),
                    ),
                ) { Text("Open About Device", fontWeight = FontWeight.Bold) }
            }

        } else {
            // State B: Developer Options is ON but not yet paired.
            Text(
                "Step 2 of 2: Pair Once with Wireless Debugging\n" +
                "1. Tap \"Pair Once\" → scroll to Wireless Debugging & turn it ON\n" +
                "2. When Android asks \"Allow wireless debugging on this network?\" " +
                "check \"Always allow\" → tap Allow\n" +
                "3. Tap \"Pair device with pairing code\" & type the 6-digit code into the CyriZo notification\n" +
                "4. If Android shows \"Allow debugging?\" (RSA key), check \"Always allow\" → tap Allow",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // Both buttons take weight(1f), splitting the row evenly after the 8dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Starts the pairing service before leaving for Settings, so its notification
                // exists by the time the user reaches the pairing-code dialog. The feedback text
                // is set before startActivity, so it still shows if the Settings launch fails and
                // is swallowed.
                Button(
                    onClick = {
                        // Start the pairing service before opening Settings.
                        MaxPairingService.start(context)
                        actionFeedback.value = "Notification ready! Open Wireless Debugging " +
                            "→ Pair with pairing code and enter the 6-digit code in the notification."
                        // Open Developer Options so the user can reach Wireless Debugging
                        try {
                            // A failed launch is ignored here, but the pairing service has already
                            // been started and the feedback message stays on screen.
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: Throwable) { }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = skin.neonPrimary,
                        contentColor = Color(0xFF06080D),
                    ),
                ) { Text("Pair Once", fontWeight = FontWeight.Bold) }

                // Runs in scope, so the click returns at once. The call receives context and
                // actionFeedback.
                OutlinedButton(
                    onClick = {
                        scope.launch { runPairingCheck(context, actionFeedback) }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Check Pairing") }
            }
        }
    }
}
