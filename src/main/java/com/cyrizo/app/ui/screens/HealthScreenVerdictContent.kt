/*
 * Draws a verdict header row: a round badge tinted with the verdict colour holds its icon, and
 * beside it sit a headline and a detail line read from the snapshot's verdict. The colour and icon
 * come in through the constructor apart from the snapshot, so the caller decides how a verdict
 * maps to them. Calling the instance as a composable draws the row.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.vitals.DeviceVitalsSnapshot

internal class HealthScreenVerdictContent(
    private val verdictColor: Color,
    private val verdictIcon: ImageVector,
    private val vitals: DeviceVitalsSnapshot,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Vertical centring keeps the 46dp badge level with the middle of the text column, however
        // many lines that text wraps to.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Round tinted badge holding the verdict icon.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(verdictColor.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // With a null contentDescription, accessibility services skip the icon, and the
                // headline text beside it is what gets read.
                Icon(
                    verdictIcon,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = verdictColor,
                )
            }
            Spacer(Modifier.width(14.dp))
            // The weight comes from the enclosing Row's scope, so the text column fills the width
            // left after the 46dp badge and the 14dp spacer, and long text wraps inside it.
            Column(Modifier.weight(1f)) {
                Text(
                    text = vitals.verdict.headline,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = vitals.verdict.detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
