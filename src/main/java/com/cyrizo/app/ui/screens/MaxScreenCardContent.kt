/*
 * Builds the Max tab's engine panel and its tool list in Compose. MaxScreenPanel makes a
 * MaxScreenCardContent from the connection flag, the status state, the feedback text and the
 * Developer Options state, then invokes it inside a OneUiCard. The card draws a header and one of
 * three action layouts: Check Engine when connected, Open About Device while Developer Options is
 * off, or Pair Once and Check Pairing otherwise. Clicks either launch Settings screens or run
 * suspend checks on the remembered coroutine scope, and those checks report back by writing
 * actionFeedback. Below the card, two switches write the engine's preferences, and MaxScreenTools
 * lists six tool rows that each pass their own title to onToolClick.
 */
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
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.max.engine.MaxEngineManager
import com.cyrizo.app.core.max.engine.MaxEngineStatus
import com.cyrizo.app.core.max.engine.MaxPairingService
import com.cyrizo.app.ui.components.CyriZoFeatureIcon
import com.cyrizo.app.ui.components.OneUiCard
import com.cyrizo.app.ui.components.OneUiSectionHeader
import com.cyrizo.app.ui.components.OneUiToolRow
import com.cyrizo.app.ui.components.TierBadge
import com.cyrizo.app.ui.theme.OneUiColors
import com.cyrizo.app.ui.theme.CyriZoSkin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only what one render of the setup card reads. MaxScreenPanel builds a new instance on
 * every recomposition without remembering it, so anything that must survive recomposition lives in
 * the State holders passed in, not here.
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
     * Declared as a ColumnScope extension so it can only be called from a column's content, as
     * MaxScreenPanel does through with(card). The branches are checked in order: isConnected wins
     * even when Developer Options is off, and the Developer Options flag only picks between Step 1
     * and Step 2 while not connected.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ── Header row with icon + status ────────────────────────────────────
        val statusColor = if (isConnected) OneUiColors.statusNominal else skin.neonPrimary
        Row(verticalAlignment = Alignment.CenterVertically) {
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
            Column(modifier = Modifier.weight(1f)) {
                // The uid is read from engineStatus.value only in the connected branch; reading
                // the State here makes the header recompose when the engine status changes.
                Text(
                    if (isConnected) "Max Engine Operational (uid ${engineStatus.value.uid})" else "Max Engine Ready",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(4.dp))
                // While actionFeedback is non-null it replaces the engine's statusDetail. For
                // example, after Check Pairing writes "Not paired yet…", that sentence shows until
                // the holder is set back to null. No code in this file sets it to null.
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
                    contentColor = OneUiColors.DarkCanvas,
                ),
            ) { Text("Check Engine", fontWeight = FontWeight.Bold) }

        } else if (!devOptionsEnabled.value) {
            // State A: Developer Options still OFF.
            Column(modifier = Modifier.fillMaxWidth()) {
                // This code only reads devOptionsEnabled. The move to Step 2 promised in the text
                // happens only when whoever owns that state sets it to true.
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
                Button(
                    onClick = {
                        // Open About Device; if that fails, fall back to the main Settings page.
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed because the Context may not be an
                            // Activity, and Android rejects non-Activity starts without it. Any
                            // Throwable, such as a missing About screen, falls through to the
                            // general Settings page.
                            context.startActivity(
                                Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: Throwable) {
                            // If the general Settings page also fails to open, the click does
                            // nothing and shows no feedback.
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
                        contentColor = OneUiColors.DarkCanvas,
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The steps run in a fixed order. The pairing service starts and the feedback text
                // is set before Settings opens, so the notification and the instructions are
                // already in place even if the Settings launch below throws and is ignored.
                Button(
                    onClick = {
                        // Start the pairing service before opening Settings.
                        MaxPairingService.start(context)
                        actionFeedback.value = "Notification ready! Open Wireless Debugging " +
                            "→ Pair with pairing code and enter the 6-digit code in the notification."
                        // Open Developer Options so the user can reach Wireless Debugging
                        try {
                            // This opens Developer Options rather than Wireless Debugging itself.
                            // The user scrolls to that entry, as step 1 of the text says.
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
                        contentColor = OneUiColors.DarkCanvas,
                    ),
                ) { Text("Pair Once", fontWeight = FontWeight.Bold) }

                // The result arrives asynchronously through actionFeedback. The button itself
                // keeps no state and is not disabled while a check runs, so repeated taps launch
                // overlapping checks.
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

// Check Engine: the same id && uname round trip as the panel's Verify Shell.
private suspend fun runEngineCheck(actionFeedback: MutableState<String?>) {
    // Each message produced by the shell verification is written straight into the card's feedback
    // line, so the latest one replaces earlier ones.
    verifyShellAccess { actionFeedback.value = it }
}

// Check Pairing: once the pairing service has marked the key paired, checking it means starting
// the engine with it; until then the card says what is still missing.
private suspend fun runPairingCheck(context: Context, actionFeedback: MutableState<String?>) {
    // Status is refreshed before isPaired is read. Without this, a pairing just completed in
    // Settings could still read as unpaired from stale status.
    MaxEngineManager.refreshStatus(context)
    if (MaxEngineManager.status.value.isPaired) {
        // Only a paired key leads to an engine start. Its progress and result messages go to the
        // same feedback line the header shows.
        startMaxEngine(context) { actionFeedback.value = it }
    } else {
        actionFeedback.value = "Not paired yet — tap Pair Once and enter the 6-digit code in the CyriZo notification."
    }
}

/**
 * The Max tab's engine panel: the setup card for the current state, Start / Verify once Developer
 * Options is on, and the two opt-ins the boot receiver, the watchdog and the heartbeat read.
 */
@Composable
internal fun MaxScreenPanel(
    connected: Boolean,
    cardSkin: CyriZoSkin,
    statusState: State<MaxEngineStatus>,
    actionFeedback: MutableState<String?>,
    devOptionsEnabled: MutableState<Boolean>,
    onVerifyShell: () -> Unit,
    onStartEngine: () -> Unit,
    context: Context,
) {
    // This scope is handed to the card so its Check Engine and Check Pairing coroutines are tied
    // to this panel's lifetime.
    val scope = rememberCoroutineScope()
    // Read once; each switch then writes the engine's prefs and this state together.
    var autoStart by remember { mutableStateOf(MaxEngineManager.isAutoStartEnabled(context)) }
    // The remember has no keys, so the switch keeps the value read at first composition until the
    // user toggles it here. A change made to the preference elsewhere is not picked up while the
    // panel stays composed.
    var tcpAtBoot by remember { mutableStateOf(MaxEngineManager.isTcp5555AtBootEnabled(context)) }
    // The card is rebuilt on each recomposition, which is cheap because it only stores references.
    val card = MaxScreenCardContent(connected, scope, cardSkin, statusState, actionFeedback, devOptionsEnabled, context)
    OneUiCard {
        // with(card) puts the card in scope so its ColumnScope extension invoke resolves against
        // the OneUiCard content's column receiver.
        with(card) { invoke() }
        // Start Engine and Verify Shell appear whenever Developer Options is on, including when
        // already connected. Their actions come from the caller, not from this file.
        if (devOptionsEnabled.value) {
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onStartEngine, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                    Text("Start Engine")
                }
                OutlinedButton(onClick = onVerifyShell, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                    Text("Verify Shell")
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Local state is updated first so the switch moves at once, then the choice is persisted.
        // Both writes happen on every toggle, keeping them in step.
        MaxOptInRow("Auto-start after reboot", "Wake the engine silently at boot and on Wi-Fi", autoStart) {
            autoStart = it
            MaxEngineManager.setAutoStartEnabled(context, it)
        }
        // This is stored through its own setter, independent of auto-start, so either option can
        // be on without the other.
        MaxOptInRow("Open ADB port 5555 at boot", "Lets the engine reconnect before Wireless Debugging is up", tcpAtBoot) {
            tcpAtBoot = it
            MaxEngineManager.setTcp5555AtBootEnabled(context, it)
        }
    }
}

/**
 * A stateless row. The Switch shows exactly the checked value the caller passes and only reports
 * the new value through onChange; if the caller ignores onChange, the switch does not move.
 */
@Composable
private fun MaxOptInRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The Max tools, each row handing CyriZoApp.onToolClick a name its MAX tier gate routes. */
@Composable
internal fun MaxScreenTools(onToolClick: (String) -> Unit) {
    Column {
        OneUiSectionHeader(title = "Max Tools")
        // Every row passes its own visible title as the click argument, so changing a title also
        // changes the name onToolClick receives.
        OneUiCard {
            // Only three rows, this one, the Freezer and the Undo log, also set a featureIcon; the
            // others rely on the plain icon.
            OneUiToolRow(
                icon = Icons.Rounded.Memory, iconTint = OneUiColors.maxBadge,
                title = "True Process X-Ray", subtitle = "Live processes by CPU; close, force-stop or kill",
                tier = TierBadge.MAX, featureIcon = CyriZoFeatureIcon.MAX_XRAY,
                onClick = { onToolClick("True Process X-Ray") },
            )
            OneUiToolRow(
                icon = Icons.Rounded.Speed, iconTint = OneUiColors.maxBadge,
                title = "CPU Clock & Throttling Inspector", subtitle = "Per-core frequency caps and RAM Plus swap",
                tier = TierBadge.MAX,
                onClick = { onToolClick("CPU Clock & Throttling Inspector") },
            )
            OneUiToolRow(
                icon = Icons.Rounded.BugReport, iconTint = OneUiColors.maxBadge,
                title = "Crash & Freeze Forensics", subtitle = "Crash loops from the system dropbox, with reports",
                tier = TierBadge.MAX,
                onClick = { onToolClick("Crash & Freeze Forensics") },
            )
            OneUiToolRow(
                icon = Icons.Rounded.Block, iconTint = OneUiColors.maxBadge,
                title = "Safe Reversible Debloater", subtitle = "Freeze carrier and preload bloat, nothing uninstalled",
                tier = TierBadge.MAX,
                onClick = { onToolClick("Safe Reversible Debloater") },
            )
            OneUiToolRow(
                icon = Icons.Rounded.AcUnit, iconTint = OneUiColors.maxBadge,
                title = "Background App Freezer", subtitle = "Stop a user app from running at all",
                tier = TierBadge.MAX, featureIcon = CyriZoFeatureIcon.APP_FREEZER,
                onClick = { onToolClick("Background App Freezer") },
            )
            // showDivider is false only on this last row, so no divider is drawn under the final
            // entry of the card.
            OneUiToolRow(
                icon = Icons.Rounded.Restore, iconTint = OneUiColors.maxBadge,
                title = "1-Tap Undo Restore Log", subtitle = "Everything frozen, restored with its data",
                tier = TierBadge.MAX, featureIcon = CyriZoFeatureIcon.UNDO_RESTORE, showDivider = false,
                onClick = { onToolClick("1-Tap Undo Restore Log") },
            )
        }
    }
}
