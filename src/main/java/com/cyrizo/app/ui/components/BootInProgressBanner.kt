/*
 * Shows a banner that cannot be dismissed during the first ten minutes of device uptime.
 * isBootInProgress compares elapsedRealtime, which counts from boot including deep sleep, against
 * BOOT_GRACE_MS. The composable seeds its state from that check and re-polls it in a coroutine
 * tied to its composition until the window ends.
 */
package com.cyrizo.app.ui.components

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Length of the post-boot grace window during which the banner is shown.
const val BOOT_GRACE_MS = 10 * 60 * 1000L

/**
 * Example: 9 minutes after boot gives 540000 < 600000, which is true. At exactly 600000 ms the
 * result is false.
 */
fun isBootInProgress(): Boolean = SystemClock.elapsedRealtime() < BOOT_GRACE_MS

/**
 * Shows a small banner only while the device is still inside the post-boot
 * grace window, and hides itself automatically once that window has passed.
 *
 * Checks every 15 seconds rather than once on composition so the banner can
 * disappear on its own without the user navigating away or back. Renders
 * nothing once the grace period has ended.
 */
@Composable
fun BootInProgressBanner(modifier: Modifier = Modifier) {
    // remember keeps the value across recompositions. Writing it from the effect triggers the
    // recomposition that hides the banner.
    var active by remember { mutableStateOf(isBootInProgress()) }
    LaunchedEffect(Unit) {
        // The loop exits once active turns false. Because uptime only grows, the banner never
        // returns for the life of this composition, and the effect is cancelled if the banner
        // leaves composition.
        while (active) {
            delay(15_000)
            active = isBootInProgress()
        }
    }
    if (!active) return

    Column(modifier = modifier.padding(bottom = 10.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(
                    "Post-reboot protection active",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "CyriZo is paused in the background for the first 10 minutes after a reboot " +
                        "while your system finishes starting up, to avoid interfering with device boot. " +
                        "Scanning and cleanup will automatically become available once this window passes.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
