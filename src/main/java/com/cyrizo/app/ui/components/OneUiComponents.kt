/*
 * Composable building blocks for a themed tool screen: gradient cards, section and card headers,
 * plan badges, tool rows, feature cards, buttons, empty states, metric tiles and usage bars, plus
 * a plain byte formatter. Most pieces read the current skin and dark-theme flag from composition
 * locals and MaterialTheme, so their colours follow whatever theme encloses them.
 * MachinedTitaniumIcon draws a layered tile on a Canvas and is reused by OneUiToolRow and
 * OneUiCardHeader, and OneUiFeatureCard nests OneUiCardHeader inside OneUiCard. TierPill reads the
 * active plan from TierManager and recomposes when it changes, and OneUiToolRow shows it on PRO
 * and MAX rows.
 */
package com.cyrizo.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.ui.theme.LocalIsDarkTheme
import com.cyrizo.app.ui.theme.LocalCyriZoSkin
import com.cyrizo.app.ui.theme.OneUiDimens

// ── One UI building blocks ──
//
// Cards are panels with a vertical gradient fill, a gradient rim and the
// corner radius defined in OneUiDimens.

@Composable
fun OneUiCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The skin supplies the neon accents used in the dark rim; the dark flag picks between the two
    // fixed palettes below.
    val skin = LocalCyriZoSkin.current
    val isDark = LocalIsDarkTheme.current
    // Surface tone and rim colours adapt to the theme.
    val cardGradient = if (isDark) {
        // The first colour is the top stop and the second the bottom stop; verticalGradient spans
        // the Column's full height, padding included.
        Brush.verticalGradient(listOf(Color(0xFF171D2A), Color(0xFF0E131D)))
    } else {
        Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF3F6FA)))
    }
    // linearGradient with its default start and end runs from the top-left to the bottom-right of
    // the drawn area, so the skin's primary tint sits at one corner and its secondary at the
    // opposite corner.
    val borderBrush = if (isDark) {
        Brush.linearGradient(
            listOf(
                skin.neonPrimary.copy(alpha = 0.34f),
                Color(0xFF2B3444),
                skin.neonSecondary.copy(alpha = 0.22f)
            )
        )
    } else {
        // The light rim puts the theme primary, at 30% alpha, between two fixed neutral stops.
        Brush.linearGradient(
            listOf(
                Color(0xFFCBD5E1),
                MaterialTheme.colorScheme.primary.copy(alpha = 0.30f),
                Color(0xFFE2E8F0)
            )
        )
    }
    // The Surface is transparent with zero tonal elevation, so only the Column's gradient shows;
    // it clips its content to the rounded shape, which keeps the rectangular gradient inside the
    // corners, and draws the 1dp gradient border. fillMaxWidth is chained after the caller's
    // modifier, so every card spans its parent's width.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(OneUiDimens.cardCornerRadius),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, borderBrush)
    ) {
        // background comes before padding in the chain, so the gradient covers the padded margin
        // as well as the content; the caller's content runs in this ColumnScope and stacks
        // vertically.
        Column(
            modifier = Modifier
                .background(cardGradient)
                .padding(OneUiDimens.cardPadding),
            content = content
        )
    }
}

/**
 * The title is uppercased with Kotlin's locale-independent rules, so callers pass it in normal
 * case; the padding is chained after the caller's modifier, giving 8dp above, 6dp below and a 6dp
 * start inset.
 */
@Composable
fun OneUiSectionHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    // Small uppercase section header.
    val headerText = title.uppercase()
    Text(
        text = headerText,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.9f),
        modifier = modifier.padding(start = 6.dp, top = 8.dp, bottom = 6.dp)
    )
}

// Plan badge shown on Pro / Max tool rows. Renders a colored pill with the
// tier name; appends a small lock icon on tools the user's current plan
// can't access, so the badge doubles as a "you'd need an upgrade" signal.
@Composable
fun TierPill(
    tier: TierBadge,
    modifier: Modifier = Modifier
) {
    val skin = LocalCyriZoSkin.current
    // collectAsState with no initial value works on a StateFlow, so the badge recomposes whenever
    // TierManager's active tier changes and the lock appears or disappears without the caller
    // passing the plan.
    val activeTier by TierManager.activeTier.collectAsState()
    // REGULAR never locks; PRO locks only on FREE, so any other plan opens it; MAX locks on every
    // plan but MAX. Example: on an active PRO plan, a PRO badge is open and a MAX badge is locked.
    // The when has no else, so these branches cover every TierBadge value.
    val isLocked = when (tier) {
        TierBadge.REGULAR -> false
        TierBadge.PRO -> activeTier == CyriZoTier.FREE
        TierBadge.MAX -> activeTier != CyriZoTier.MAX
    }

    // MAX uses an image plate instead of a text pill.
    if (tier == TierBadge.MAX) {
        // This branch returns early, so the pill styling below is reached only for REGULAR and
        // PRO; the Row keeps the caller's modifier and places the lock 3dp after the plate.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // ContentScale.Fit scales the drawable to fit the fixed 68 by 28dp box without
            // cropping and keeps its aspect ratio.
            Image(
                painter = painterResource(com.cyrizo.app.R.drawable.badge_max_plate),
                contentDescription = "MAX",
                modifier = Modifier
                    .width(68.dp)
                    .height(28.dp),
                contentScale = ContentScale.Fit
            )
            if (isLocked) {
                // This lock uses a fixed tint rather than a skin colour and is 14dp, larger than
                // the 11dp lock inside the text pill.
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = "Locked",
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFFFFD166)
                )
            }
        }
        return
    }

    // REGULAR and PRO share the skin's primary; the label uses the full colour and the background
    // the same colour at 18% alpha.
    val pillColor = when (tier) {
        TierBadge.REGULAR -> skin.neonPrimary
        TierBadge.PRO -> skin.neonPrimary
        TierBadge.MAX -> skin.uLetterTint
    }
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends; clip and
    // background come before padding, so the tint also fills the 8dp by 2dp padding around the
    // label.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(pillColor.copy(alpha = 0.18f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = tier.label,
            style = MaterialTheme.typography.labelMedium,
            color = pillColor,
            fontWeight = FontWeight.Bold
        )
        // The lock takes the pill colour so it matches the label.
        if (isLocked) {
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = "Locked",
                modifier = Modifier.size(11.dp),
                tint = pillColor
            )
        }
    }
}

// Machined-titanium One UI icon tile:
//   - Brushed-metal body (grey gradient)
//   - Etched rim light fading towards the bottom/right
//   - Dark inner bevel with a neon edge
//   - Soft neon glow in the middle
private val RimLight = Color(0xFF94A3B8)
/**
 * These stops follow RimLight in gradient order for the body, from the top-left corner to the
 * bottom-right; RimDim is the middle stop of the rim stroke.
 */
private val TitaniumTop = Color(0xFF475569)
private val TitaniumMid = Color(0xFF1E293B)
private val TitaniumDeep = Color(0xFF0B0F17)
private val RimDim = Color(0xFF64748B)

// Full-bleed machined-titanium One UI icon
@Composable
fun MachinedTitaniumIcon(
    icon: ImageVector,
    contentDescription: String?,
    boxSize: Dp = 66.dp,
    iconSize: Dp = 29.dp,
    cornerRadius: Dp = 20.dp,
    showMicroTicks: Boolean = true
) {
    val skin = LocalCyriZoSkin.current

    // The lambda is remembered per cornerRadius, skin and showMicroTicks, the only outside values
    // it captures; width and height come from the DrawScope on each run, so a size change redraws
    // without rebuilding it. Dp values are converted with toPx inside, so they follow the current
    // density.
    val onDraw: DrawScope.() -> Unit = remember(cornerRadius, skin, showMicroTicks) {
        {
            val w = size.width
            val h = size.height
            val cr = cornerRadius.toPx()
            // Body: a diagonal gradient over the whole canvas from the top-left to the
            // bottom-right corner, with the outer corner radius.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(RimLight, TitaniumTop, TitaniumMid, TitaniumDeep),
                    start = Offset(0f, 0f),
                    end = Offset(w, h)
                ),
                topLeft = Offset.Zero,
                size = Size(w, h),
                cornerRadius = CornerRadius(cr, cr)
            )
            // Etched rim light; the stroke fades out towards the far corner.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFE2E8F0).copy(alpha = 0.85f),
                        RimDim.copy(alpha = 0.35f),
                        Color.Transparent
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(w * 0.85f, h * 0.85f)
                ),
                topLeft = Offset.Zero,
                size = Size(w, h),
                cornerRadius = CornerRadius(cr, cr),
                style = Stroke(width = 1.6.dp.toPx())
            )
            // Inner bevel.
            val inset = (w * 0.085f).coerceAtLeast(3.dp.toPx())
            // Worked example at density 1 with the default 66dp box: w = 66px, inset = 66 × 0.085
            // = 5.61px (above the 3dp floor), cr = 20px, innerCr = 20 − 5.61 × 0.7 ≈ 16.07px. For
            // the 44dp row tile, inset = 3.74px, still above 3px; the floor takes over only below
            // about 35dp. The 4px floor keeps the inner corners from shrinking to nothing or going
            // negative when cr is small.
            val innerCr = (cr - inset * 0.7f).coerceAtLeast(4f)
            // The inner plate is the canvas shrunk by the inset on all four sides, so its size is
            // the canvas minus twice the inset; its gradient runs between the plate's own corners,
            // not the canvas corners.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF05070B),
                        Color(0xFF121826),
                        Color(0xFF1E2738)
                    ),
                    start = Offset(inset, inset),
                    end = Offset(w - inset, h - inset)
                ),
                topLeft = Offset(inset, inset),
                size = Size(w - inset * 2, h - inset * 2),
                cornerRadius = CornerRadius(innerCr, innerCr)
            )
            // The same inset rectangle is stroked at 1dp with the skin's primary and secondary at
            // the ends, which gives the bevel its neon edge.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        skin.neonPrimary.copy(alpha = 0.55f),
                        Color(0xFF334155).copy(alpha = 0.45f),
                        skin.neonSecondary.copy(alpha = 0.40f)
                    ),
                    start = Offset(inset, inset),
                    end = Offset(w - inset, h - inset)
                ),
                topLeft = Offset(inset, inset),
                size = Size(w - inset * 2, h - inset * 2),
                cornerRadius = CornerRadius(innerCr, innerCr),
                style = Stroke(width = 1.dp.toPx())
            )
            // Soft neon glow behind the icon.
            val center = Offset(w / 2f, h / 2f)
            // Glow radius is 38% of the width, and the radial gradient uses the same radius, so it
            // reaches full transparency exactly at the circle's edge; on a 66px canvas that is
            // about 25.1px.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        skin.neonPrimary.copy(alpha = 0.36f),
                        skin.neonSecondary.copy(alpha = 0.14f),
                        Color.Transparent
                    ),
                    center = center,
                    radius = w * 0.38f
                ),
                radius = w * 0.38f,
                center = center
            )
            // Ring of minute tick marks around the glow; every sixth tick is stronger.
            if (showMicroTicks) {
                // Ticks run from 33% to 37% of the width from the centre, just inside the 38%
                // glow; on 66px, from 21.78px to 24.42px.
                val rOuter = w * 0.37f
                val rInner = w * 0.33f
                val tickCount = 24
                for (i in 0 until tickCount) {
                    // 24 ticks are spaced 15 degrees apart starting at angle 0, which points
                    // right; since screen y grows downward, rising angles go clockwise.
                    val rad = Math.toRadians(i * (360.0 / tickCount))
                    val sx = center.x + (rInner * Math.cos(rad)).toFloat()
                    val sy = center.y + (rInner * Math.sin(rad)).toFloat()
                    val ex = center.x + (rOuter * Math.cos(rad)).toFloat()
                    val ey = center.y + (rOuter * Math.sin(rad)).toFloat()
                    // i % 6 == 0 holds for i = 0, 6, 12 and 18, so the four ticks at 0, 90, 180
                    // and 270 degrees are drawn brighter and wider.
                    val alpha = if (i % 6 == 0) 0.45f else 0.18f
                    val tickWidth = if (i % 6 == 0) 1.1.dp else 0.7.dp
                    drawLine(
                        color = Color(0xFFCBD5E1).copy(alpha = alpha),
                        start = Offset(sx, sy),
                        end = Offset(ex, ey),
                        strokeWidth = tickWidth.toPx()
                    )
                }
            }
            // Specular highlight sweep.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.16f),
                        Color.White.copy(alpha = 0.04f),
                        Color.Transparent
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(w * 0.6f, h * 0.55f)
                ),
                topLeft = Offset(inset, inset),
                size = Size(w - inset * 2, (h - inset * 2) * 0.55f),
                cornerRadius = CornerRadius(innerCr, innerCr)
            )
        }
    }

    // The square box is clipped with the same cornerRadius the canvas draws, so the layers cannot
    // spill past the tile; children draw in order, canvas first and then the three centred icons
    // on top. Only the first Icon carries contentDescription, so accessibility services announce
    // it once; with the default 29dp icon the layers are 32, 29 and 27dp.
    Box(
        modifier = Modifier
            .size(boxSize)
            .clip(RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        // The canvas fills the box, so the DrawScope size it sees is boxSize in pixels.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = onDraw)
        // Glow layer.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize + 3.dp),
            tint = skin.neonPrimary.copy(alpha = 0.45f)
        )
        // Main icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = skin.neonPrimary
        )
        // Bright core.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize - 2.dp),
            tint = Color.White.copy(alpha = 0.28f)
        )
    }
}

// Tool row: leading icon, title + subtitle stack (with optional
// tier pill inline), trailing chevron. The whole row is tappable; a thin
// divider underneath keeps the group readable when several are stacked.
@Composable
fun OneUiToolRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    tier: TierBadge? = null,
    featureIcon: CyriZoFeatureIcon? = null,
    showDivider: Boolean = true,
    onClick: () -> Unit
) {
    // The skin here is used only to pick the feature-icon resource through resFor.
    val skin = LocalCyriZoSkin.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // clip before clickable bounds the ripple to 14dp rounded corners; padding comes after
        // clickable, so the padded margin is part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a featureIcon, its drawable for the current skin is shown at 48dp with the
            // title as its description; otherwise a 44dp titanium tile is drawn without ticks or a
            // description.
            if (featureIcon != null) {
                Image(
                    painter = painterResource(featureIcon.resFor(skin)),
                    contentDescription = title,
                    modifier = Modifier.size(48.dp)
                )
            } else {
                MachinedTitaniumIcon(
                    icon = icon,
                    contentDescription = null,
                    boxSize = 44.dp,
                    iconSize = 21.dp,
                    cornerRadius = 13.dp,
                    showMicroTicks = false
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the leading icon, the
            // spacers and the 20dp chevron, so long text wraps instead of pushing the chevron off
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The title's weight pushes the tier pill to the end of the title line and
                    // keeps it visible when the title is long.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f)
                    )
                    // REGULAR badges are never shown, so only PRO and MAX rows get a pill.
                    if (tier != null && tier != TierBadge.REGULAR) {
                        TierPill(tier = tier)
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp)
            )
        }
        // The divider starts 58dp in so it does not run under the leading icon; pass showDivider =
        // false on the last row of a group.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 58.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}

// Card header: small titanium tile, then title over a muted subtitle.
@Composable
fun OneUiCardHeader(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    // The header fills the width it is given; OneUiFeatureCard passes a weight so that the status
    // and chevron fit beside it.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title beside it names the card, so the tile carries no description.
        MachinedTitaniumIcon(
            icon = icon,
            contentDescription = null,
            boxSize = 44.dp,
            iconSize = 21.dp,
            cornerRadius = 13.dp,
            showMicroTicks = false
        )
        Spacer(Modifier.width(14.dp))
        // Title and subtitle share the width left after the 44dp tile and the 14dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Tappable card for one feature: the header row, a short status on the trailing side and a
// chevron. The whole card is the tap target.
@Composable
fun OneUiFeatureCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    status: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip comes before clickable so the ripple keeps the card's rounded corners.
    OneUiCard(
        modifier = modifier
            .clip(RoundedCornerShape(OneUiDimens.cardCornerRadius))
            .clickable(onClick = onClick)
    ) {
        // Row order is header, 8dp gap, status, chevron; the status has no weight, so it takes
        // only its own text width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight keeps the status and chevron at the trailing edge.
            OneUiCardHeader(
                icon = icon,
                title = title,
                subtitle = subtitle,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = status,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

// Full-width style action button with the 14dp corner of the tool rows; colours default to the
// skin's primary.
@Composable
fun OneUiActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary
) {
    // Shape and colours are fixed here, while the width comes only from the caller's modifier; the
    // default colours are read from MaterialTheme at the call site, so they follow the enclosing
    // theme.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor
        )
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

// Centred empty state: a muted icon, a title and a line of detail.
@Composable
fun OneUiEmptyState(
    icon: ImageVector,
    title: String,
    detail: String,
    modifier: Modifier = Modifier
) {
    // The column fills the width so CenterHorizontally centres each child within the parent, while
    // textAlign centres the wrapped lines inside each text.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title says the same, so the icon carries no description.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
            modifier = Modifier.size(40.dp)
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = detail,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

// Compact metric block (small label, big value, subvalue).
@Composable
fun OneUiMetricTile(
    label: String,
    value: String,
    subvalue: String,
    accent: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier
) {
    // The tile has no fixed size and wraps its content unless the caller's modifier sets one; its
    // fill is the surface variant at 65% alpha.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = value,
                style = MaterialTheme.typography.titleLarge,
                color = accent,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subvalue,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Rounded usage bar. Progress is clamped to 0..1 and drives the fill.
@Composable
fun OneUiUsageBar(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Clamping shows out-of-range input as empty or full: 1.3 draws a full bar, -0.2 an empty one,
    // and 0.45 fills 45%.
    val clamped = progress.coerceIn(0f, 1f)
    // The lambda form of progress is read when drawing; the 50 percent clip rounds the ends of
    // both the track and the fill at the 9dp height.
    LinearProgressIndicator(
        progress = { clamped },
        modifier = modifier
            .fillMaxWidth()
            .height(9.dp)
            .clip(RoundedCornerShape(50)),
        color = color,
        trackColor = MaterialTheme.colorScheme.surfaceVariant
    )
}

// Formats raw byte counts as GB (one decimal), MB or KB (no decimals).
fun formatBytes(bytes: Long): String {
    // Units are binary, so 1 GB is 1,073,741,824 bytes. Example: 1,610,612,736 bytes gives gb =
    // 1.5 and returns "1.5 GB".
    val gb = bytes / 1024.0 / 1024.0 / 1024.0
    if (gb >= 1.0) return "%.1f GB".format(gb)
    val mb = bytes / 1024.0 / 1024.0
    // 536,870,912 bytes gives gb = 0.5, so it falls through to mb = 512 and returns "512 MB"; %.0f
    // rounds to a whole number.
    if (mb >= 1.0) return "%.0f MB".format(mb)
    val kb = bytes / 1024.0
    // Every count under 1 MB ends here, zero and negative ones included: 0 gives "0 KB", 500 gives
    // "0 KB" and 1,536 gives "2 KB", since the formatter rounds half up. format uses the default
    // locale, so the GB decimal separator can be a comma.
    return "%.0f KB".format(kb)
}
