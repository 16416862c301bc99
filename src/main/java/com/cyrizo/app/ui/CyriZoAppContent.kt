/*
 * Draws the app's top bar, which switches between a home header and a detail header depending on
 * whether a destination is given. With a destination, a back button pops the last entry from the
 * shared detail back stack and the destination's title fills the row. Without one, the skin's
 * emblem and a two-colour wordmark are shown. A settings entry at the row's end calls openDetail
 * with SupportDiagnostics, and is left out while that destination is already showing. The caller
 * owns the back stack state: this code only removes entries from it, and adding goes through
 * openDetail.
 */
package com.cyrizo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrizo.app.ui.theme.CyriZoSkin

@Composable
internal fun CyriZoAppTopBar(
    skin: CyriZoSkin,
    destination: DetailDestination?,
    detailBackStack: MutableState<List<DetailDestination>>,
    openDetail: (DetailDestination) -> Unit
) {
    // The status bar inset padding sits after the background, so the gradient also fills the area
    // behind the status bar while the content starts below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF06080D),
                        Color(0xFF0B0F18),
                        Color(0xFF06080D)
                    )
                )
            )
            .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp)
                .padding(start = 8.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null destination means the home header; any non-null value shows back navigation
            // and that destination's title.
            if (destination != null) {
                // dropLast(1) makes a new list and assigns it, so observers of the state see the
                // change. On an empty list it yields an empty list rather than throwing.
                IconButton(
                    onClick = {
                        detailBackStack.value = detailBackStack.value.dropLast(1)
                    }
                ) {
                    CyriZoAppBackIcon(skin)
                }
                Spacer(modifier = Modifier.width(4.dp))
                // The weight takes the leftover width, which pushes the settings entry to the
                // row's end in both branches.
                Text(
                    text = destination.title,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color(0xFFF1F5F9),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
            } else {
                // The graphics layer scales the drawn emblem by 1.24, so it renders at about 69dp.
                // Layout still reserves only 56dp, so the image may spill into its neighbours.
                Image(
                    painter = painterResource(id = skin.emblemResId),
                    contentDescription = "CyriZo Logo",
                    modifier = Modifier
                        .size(56.dp)
                        .graphicsLayer {
                            scaleX = 1.24f
                            scaleY = 1.24f
                        }
                )
                Spacer(modifier = Modifier.width(10.dp))
                // The wordmark is built from two spans with the same weight: the first in
                // near-white, the second in the skin's accent colour.
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = Color(0xFFF1F5F9),
                                fontWeight = FontWeight.ExtraBold
                            )
                        ) {
                            append("UTILI")
                        }
                        withStyle(
                            SpanStyle(
                                color = skin.neonPrimary,
                                fontWeight = FontWeight.ExtraBold
                            )
                        ) {
                            append("MAX")
                        }
                    },
                    fontSize = 23.sp,
                    letterSpacing = 1.8.sp,
                    modifier = Modifier.weight(1f)
                )
            }
            // This also holds when destination is null, since null never equals
            // SupportDiagnostics, so the home header always has the settings entry.
            if (destination != DetailDestination.SupportDiagnostics) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            openDetail(DetailDestination.SupportDiagnostics)
                        }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Settings,
                        contentDescription = "Settings & Support",
                        tint = skin.neonPrimary,
                        modifier = Modifier.size(24.dp)
                    )
                    Text(
                        text = "v1.0.1.51",
                        color = Color(0xFF94A3B8),
                        fontSize = 9.sp,
                        lineHeight = 10.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        // The divider uses the accent colour at 55% alpha, so it stays visible on the dark
        // gradient without overpowering it.
        HorizontalDivider(
            thickness = 1.5.dp,
            color = skin.neonPrimary.copy(alpha = 0.55f)
        )
    }
}

/** The top bar's back arrow, in the skin's accent. */
@Composable
private fun CyriZoAppBackIcon(skin: CyriZoSkin) {
    // The auto-mirrored arrow flips in right-to-left layouts so it still points backward.
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "Back",
        tint = skin.neonPrimary
    )
}
