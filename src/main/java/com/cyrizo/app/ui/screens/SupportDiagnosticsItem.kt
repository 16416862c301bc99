/*
 * Draws a card with the app version and the active tier; tapping it is also the hidden way into an
 * admin PIN prompt, and a Lock button appears once admin is unlocked. The caller owns all state
 * through the State and MutableState fields, which this class reads and writes during clicks, so
 * the caller's values drive recomposition. User feedback goes out only through onStatusMessage.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.ui.components.OneUiCard

/**
 * Holds the caller's state holders so the card can be emitted as a lazy-list item by calling
 * invoke.
 */
internal class SupportDiagnosticsItem(
    private val onStatusMessage: (String) -> Unit,
    private val adminUnlocked: androidx.compose.runtime.MutableState<Boolean>,
    private val versionTapCount: androidx.compose.runtime.MutableState<Int>,
    private val showAdminPinDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val adminPrefs: android.content.SharedPreferences,
    private val activeTier: androidx.compose.runtime.State<CyriZoTier>
) {
    @Composable()
    fun invoke(scope: LazyItemScope) {
        OneUiCard(
            content = {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = {
                        if (adminUnlocked.component1()) {
                            onStatusMessage.invoke("Contoso Admin is unlocked below")
                        } else {
                            // Five taps on the version row open the admin PIN prompt
                            versionTapCount.value = (versionTapCount.component1() + 1)
                            // The counter is incremented before the check, so the fifth tap moves
                            // it from 4 to 5 and triggers; any value above 5 would also trigger.
                            if (versionTapCount.component1() >= 5) {
                                // Resetting means another full five taps are needed if the dialog
                                // is dismissed without unlocking.
                                versionTapCount.value = 0
                                showAdminPinDialog.value = true
                            }
                        }
                    }),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        androidx.compose.material3.Text(
                            text = "CyriZo v1.0.1.51",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold
                        )
                        // Reading activeTier.value here makes the line recompose when the tier
                        // changes.
                        androidx.compose.material3.Text(
                            text = "Contoso • Active Tier: ${activeTier.value.displayName}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (adminUnlocked.component1()) {
                        // Locking clears the in-memory flag and also persists false under
                        // "admin_unlocked" with apply, which writes asynchronously.
                        androidx.compose.material3.TextButton(
                            onClick = {
                                adminUnlocked.value = false
                                adminPrefs.edit().putBoolean("admin_unlocked", false).apply()
                                onStatusMessage.invoke("Contoso Admin locked")
                            },
                            content = {
                                androidx.compose.material3.Text("Lock")
                            }
                        )
                    }
                }
            }
        )
    }
}
