/*
 * Renders a first-run screen with a header, three static information cards and two full-width
 * action buttons pinned beneath them. The composable keeps no state. The emblem comes from the
 * skin supplied by a composition local, and each button only invokes a caller-supplied callback,
 * so acceptance and navigation are decided by the caller. The scrollable list takes whatever
 * height the buttons leave, so the buttons stay on screen however long the text grows.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cyrizo.app.ui.theme.OneUiDimens
import com.cyrizo.app.ui.theme.LocalCyriZoSkin

/**
 * Both callbacks are passed straight to button onClick handlers. The screen records nothing
 * itself, so the caller must persist any acceptance before moving on.
 */
@Composable
fun OnboardingPrivacyScreen(
    onAcceptAndOpenPermissions: () -> Unit,
    onAcceptAndContinue: () -> Unit,
) {
    // Reading the composition local inside the composable means a change in the provided skin
    // recomposes the screen with that skin's emblem.
    val skin = LocalCyriZoSkin.current

    // The background modifier comes before the inset padding, so the colour fills the area behind
    // the status and navigation bars while the children are inset from both.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // Column measures unweighted children first. The button column therefore gets its natural
        // height, and weight(1f) hands this list the remainder. Without the weight, long card text
        // could push the buttons off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(OneUiDimens.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each item block is one lazy item, and spacedBy(12.dp) puts 12dp between consecutive
            // blocks.
            item {
                Row(
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The drawable varies with the skin, but the accessibility label is the fixed
                    // string below.
                    Image(
                        painter = painterResource(skin.emblemResId),
                        contentDescription = "CyriZo",
                        modifier = Modifier.size(54.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "Welcome to CyriZo",
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        // The subtitle is a literal in the de-emphasised onSurfaceVariant colour.
                        // Any text change is made here, since no string resources are used.
                        Text(
                            "Acme Labs • v1.0.1.51 • Zero Subscriptions",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            item {
                // All three cards share a 16dp corner shape, 14dp inner padding and 8dp line
                // spacing. A new card should copy these values to match.
                Card(shape = RoundedCornerShape(16.dp)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("What CyriZo does", style = MaterialTheme.typography.titleMedium)
                        // Each bullet is a separate Text with the bullet character embedded in the
                        // literal, so accessibility services read these lines as plain text, not
                        // as a list.
                        Text("• CyriZo secures encrypted calling between your devices and approved family.")
                        Text("• Shield protection scans calls, SMS, attachments, and links locally on-device.")
                        Text("• Scam-call risk warnings are enabled and checked locally by default.")
                        Text("• CyriZo includes tunnel + DNS protection as part of Shield.")
                        Text("• Works with ALL carriers and blocks many government surveillance methods.")
                        Text("• Optional parental controls are available for family devices.")
                        Text("• Call recording via your on-device recorder app (where supported).")
                    }
                }
            }

            item {
                Card(shape = RoundedCornerShape(16.dp)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The heading and bullets are static literals. Any change to the
                        // disclosure wording must be edited directly in these lines.
                        Text("Data collection summary (CCPA Section 999.56)", style = MaterialTheme.typography.titleMedium)
                        Text("• We do NOT sell or share personal data for advertising purposes.")
                        Text("• We do NOT perform cross-context behavioral advertising.")
                        Text("• Analytics: minimal device/app diagnostics needed to deliver service.")
                        Text("• Security data: call/SMS/attachment/link protection metadata and local security logs.")
                        Text("• Parental controls: only when parent/guardian assigns supervision for a child device.")
                        Text("• Call/contact features: dialer, contact, call-screening, and call-risk features can process call metadata for protection/routing.")
                    }
                }
            }

            item {
                Card(shape = RoundedCornerShape(16.dp)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("First-run checklist", style = MaterialTheme.typography.titleMedium)
                        // The numbered steps are display text only. Nothing on this screen tracks
                        // or checks whether a step has been completed.
                        Text("1) Accept disclosures + permissions.")
                        Text("2) Set protected number (claim number now or add later in Settings).")
                        Text("3) Approve supervised device + link family contacts.")
                        Text("4) Save fingerprint + contact photos.")
                        Text("5) Start a separate call recorder when recording is allowed.")
                    }
                }
            }
        }

        // This column sits outside the LazyColumn, so it never scrolls. It reuses the horizontal
        // padding constant on all sides to line up with the cards.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(OneUiDimens.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The primary button only calls onAcceptAndOpenPermissions. Any runtime permission
            // request must be started by that callback.
            Button(
                onClick = onAcceptAndOpenPermissions,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Accept + grant required permissions")
            }

            // The secondary path is also labelled as acceptance. The screen offers no decline
            // action, so every exit from it goes through one of these two callbacks.
            OutlinedButton(
                onClick = onAcceptAndContinue,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("I accept + continue")
            }
        }
    }
}
