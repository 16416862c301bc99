/*
 * Renders the skin-picker card inside a caller's Column: a title, a caption, a row of circular
 * swatches (one per CyriZoSkin entry) and a full-width button. The card keeps no state of its own.
 * activeSkin comes in from the caller, and a tap reports out through onSelectSkin and then
 * onStatusMessage, so the highlight moves only after the caller passes the new skin back in.
 * SkinSwatchMark draws the centre of each swatch, and SkinButtonLabel draws the button content.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cyrizo.app.ui.theme.CyriZoSkin

/** Content of the "Color Skin & App Icon" card: one swatch per skin plus a button that replays the splash. */
@Composable
internal fun ColumnScope.SkinCardContent(
    onReplaySplash: () -> Unit,
    activeSkin: CyriZoSkin,
    onSelectSkin: (CyriZoSkin) -> Unit,
    onStatusMessage: (String) -> Unit,
) {
    Text(
        "Color Skin & App Icon",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Skins the UI, spinning launch emblem, and your Home Screen icon together.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(14.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Walks every enum entry in declaration order, so adding a skin adds a swatch;
        // SpaceBetween spreads them edge to edge with no wrapping.
        CyriZoSkin.entries.forEach { skin ->
            val isSelected = skin == activeSkin
            // clip comes before clickable so the ripple stays inside the rounded corners, and the
            // padding after clickable counts as part of the tap area.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable {
                        // The selection is reported before the status text, and tapping the skin
                        // that is already active still fires both callbacks.
                        onSelectSkin(skin)
                        onStatusMessage("Switched skin & Home Screen icon to ${skin.displayName}")
                    }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
            ) {
                // The selected swatch gets a 3dp opaque white ring, and the others get a 1.5dp
                // white ring at 25% alpha over their neonPrimary fill.
                Surface(
                    modifier = Modifier.size(46.dp),
                    shape = CircleShape,
                    color = skin.neonPrimary,
                    border = BorderStroke(
                        if (isSelected) 3.dp else 1.5.dp,
                        if (isSelected) Color.White else Color.White.copy(alpha = 0.25f),
                    ),
                ) {
                    SkinSwatchMark(isSelected, skin)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    skin.displayName,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // The click goes straight to onReplaySplash, and the label is built from activeSkin, so it
    // follows the caller's current skin.
    Button(
        onClick = onReplaySplash,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        SkinButtonLabel(activeSkin)
    }
}

/** Mark drawn inside a skin swatch; only the selected skin shows its icon. */
@Composable
private fun SkinSwatchMark(isSelected: Boolean, skin: CyriZoSkin) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // An unselected swatch leaves the Box empty, so only its fill colour and faint ring show.
        if (isSelected) {
            Icon(
                imageVector = skin.skinIcon(),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * Button content: the skin's icon at 16dp, then text ending in its switchActionLabel. The icon has
 * no content description, so the text speaks for it.
 */
@Composable
private fun SkinButtonLabel(skin: CyriZoSkin) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = skin.skinIcon(),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Switch to Next Skin  ->  ${skin.switchActionLabel}")
    }
}
