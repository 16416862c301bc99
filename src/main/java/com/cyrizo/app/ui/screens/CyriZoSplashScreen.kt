/*
 * Plays a timed launch animation and then hands control back through onFinished. One
 * LaunchedEffect coroutine runs a fixed chain of stages. Each stage waits for its Animatable
 * values before the next one starts, and each updates the status line as it goes. The layout below
 * only reads those values to draw a glowing background with two rotating arcs, the skin's emblem,
 * a letter-by-letter wordmark, a progress bar and status text, with the neon colors taken from the
 * current skin. A tap can end the screen early once skipping is enabled, and finishOnce makes sure
 * the callback fires a single time.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrizo.app.ui.theme.LocalCyriZoSkin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fixed colors for the background, the plain wordmark letters, the tagline and the two small
 * status lines; unlike the neon colors they do not change with the skin.
 */
private val SplashBg = Color(0xFF06080D)
private val BrushedSilver = Color(0xFFE2E8F0)
private val MutedSteel = Color(0xFF94A3B8)

@Composable
fun CyriZoSplashScreen(onFinished: () -> Unit) {
    val skin = LocalCyriZoSkin.current
    val neonBlue = skin.neonPrimary
    val neonPurple = skin.neonSecondary

    // Every animated value is remembered so it survives recomposition; the effect below writes
    // them and the layout reads them. Scale starts at 0.82 and alpha at 0, so the emblem zooms and
    // fades in together.
    val logoScale = remember { Animatable(0.82f) }
    val logoAlpha = remember { Animatable(0f) }
    // A plain float state rather than an Animatable, because the flip is driven by the animate
    // function, whose per-frame callback writes it.
    var flipRotationY by remember { mutableFloatStateOf(0f) }
    val flipOffsetY = remember { Animatable(0f) }
    val ringRotation = remember { Animatable(0f) }
    // Goes from 0 to 1 to move the four core letters from their offsets into place; its value is
    // read once per composition as p.
    val splitProgress = remember { Animatable(0f) }
    val letterReveal = remember { Animatable(0f) }
    val wordmarkScale = remember { Animatable(1f) }
    val wordmarkGlow = remember { Animatable(0f) }
    val progress = remember { Animatable(0f) }
    val exitAlpha = remember { Animatable(1f) }

    var statusText by remember { mutableStateOf("Initializing CyriZo…") }
    var canSkip by remember { mutableStateOf(false) }
    // Guard for finishOnce. It is set before the callback, so a tap and the end of the sequence
    // cannot both trigger it.
    var finished by remember { mutableStateOf(false) }

    // Invokes onFinished at most once, whether by tap or by the end of the sequence
    fun finishOnce() {
        if (finished) return
        finished = true
        onFinished()
    }

    // Keyed on Unit, so the sequence runs once while the screen stays in composition. A
    // coroutineScope block runs its launched children in parallel and returns only when all of
    // them finish, which keeps the stages strictly one after another.
    LaunchedEffect(Unit) {
        // The minimum time on screen before the exit stage may start.
        val MIN_MS = 3200L
        val startMs = System.currentTimeMillis()
        // Skipping is enabled right away, so a tap during any stage ends the screen; the sequence
        // keeps running, but finishOnce ignores its own later call.
        canSkip = true
        statusText = "Booting performance systems…"

        // 1) Zoom (one clean beat)
        coroutineScope {
            launch { logoAlpha.animateTo(1f, tween(220, easing = FastOutSlowInEasing)) }
            // The stage lasts 680 ms, the longer of the two tweens; alpha reaches full after 220
            // ms while the scale is still easing up.
            launch { logoScale.animateTo(1f, tween(680, easing = FastOutSlowInEasing)) }
        }

        // 2) Ring spin
        statusText = "Power ripple pulse…"
        ringRotation.snapTo(0f)
        // One full turn in 2000 ms at constant speed; the inner arc follows at 0.8 times this
        // angle in the other direction.
        ringRotation.animateTo(360f, tween(2000, easing = LinearEasing))

        // 3) Fast 3D flip
        statusText = "Hyperflip deep-clean spin…"
        coroutineScope {
            launch {
                // Three full turns in 780 ms. Since 1080 is a multiple of 360, resetting to 0
                // afterwards leaves the emblem face-on with no visible jump.
                animate(
                    0f, 1080f,
                    animationSpec = tween(780, easing = FastOutSlowInEasing),
                ) { v, _ -> flipRotationY = v }
                flipRotationY = 0f
            }
            launch {
                // A hop of 10 dp up, 6 dp down, then back to rest. The three tweens take 140 + 160
                // + 480 = 780 ms, matching the flip, so lift and spin end together.
                flipOffsetY.animateTo(-10f, tween(140, easing = FastOutSlowInEasing))
                flipOffsetY.animateTo(6f, tween(160, easing = LinearEasing))
                flipOffsetY.animateTo(0f, tween(480, easing = FastOutSlowInEasing))
            }
        }

        // 4) Break — core letters fly into place
        statusText = "Executing 3D puzzle optimization sequence…"
        splitProgress.snapTo(0f)
        // Drives the core letters' offset, scale and alpha from their start values to rest over
        // 760 ms.
        splitProgress.animateTo(1f, tween(760, easing = FastOutSlowInEasing))

        // 5) Fill the remaining letters
        statusText = "CYRIZO sequence: filling wordmark…"
        coroutineScope {
            launch { letterReveal.animateTo(1f, tween(880, easing = FastOutSlowInEasing)) }
            // This chain takes 260 + 320 + 200 + 220 + 240 = 1240 ms, longer than the 880 ms
            // letter reveal, so it sets the length of the stage. The glow flashes to full and
            // settles at 0.55, and the wordmark pulses to 1.04, dips to 0.98 and settles at 1.
            launch {
                wordmarkGlow.animateTo(1f, tween(260, easing = FastOutSlowInEasing))
                wordmarkGlow.animateTo(0.55f, tween(320, easing = LinearEasing))
                wordmarkScale.animateTo(1.04f, tween(200, easing = FastOutSlowInEasing))
                wordmarkScale.animateTo(0.98f, tween(220, easing = LinearEasing))
                wordmarkScale.animateTo(1f, tween(240, easing = FastOutSlowInEasing))
            }
        }

        // 6) Fill the bar while the rings keep spinning
        statusText = "MAX MODE ACTIVE"
        progress.snapTo(0f)
        // Both children take 1400 ms (360 + 360 + 380 + 300 for the bar), so the bar fills as the
        // ring completes its second turn.
        coroutineScope {
            launch {
                progress.animateTo(0.32f, tween(360, easing = FastOutSlowInEasing))
                progress.animateTo(0.62f, tween(360, easing = LinearEasing))
                progress.animateTo(0.88f, tween(380, easing = FastOutSlowInEasing))
                progress.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
            }
            launch {
                // Continues from 360 without a snap, so the arcs turn smoothly into a second
                // revolution.
                ringRotation.animateTo(720f, tween(1400, easing = LinearEasing))
            }
        }

        // 7) Honor min duration + allow tap skip
        val elapsed = System.currentTimeMillis() - startMs
        // At their tween durations the stages above add up to 680 + 2000 + 780 + 760 + 1240 + 1400
        // = 6860 ms, so this wait only takes effect if they finish sooner than their specs.
        if (elapsed < MIN_MS) delay(MIN_MS - elapsed)

        // 8) Collapse, then fade out
        val collapseMs = 380
        // All four collapse tweens share the 380 ms duration so they land together: the glow
        // returns to full while the wordmark shrinks to 0.88 and the emblem to 0.2.
        coroutineScope {
            launch { wordmarkScale.animateTo(0.88f, tween(collapseMs, easing = FastOutSlowInEasing)) }
            launch { wordmarkGlow.animateTo(1f, tween(collapseMs, easing = FastOutSlowInEasing)) }
            launch { logoScale.animateTo(0.2f, tween(collapseMs, easing = FastOutSlowInEasing)) }
            launch { splitProgress.animateTo(1f, tween(collapseMs, easing = FastOutSlowInEasing)) }
        }
        // The fade applies to the whole screen through the root Box's alpha, and the callback
        // follows only once it reaches 0.
        exitAlpha.animateTo(0f, tween(640, easing = FastOutSlowInEasing))
        finishOnce()
    }

    // Read during composition, so the layout recomposes on every frame of the split and every
    // letter uses the same value.
    val p = splitProgress.value

    // The clickable has no indication, so a tap shows no ripple; it stays disabled until canSkip
    // is set.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SplashBg)
            .alpha(exitAlpha.value)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = canSkip,
                onClick = { finishOnce() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Background: radial glow + two counter-rotating arcs
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            // The glow and arcs center at 42% of the height rather than at the middle.
            val cy = size.height * 0.42f
            val center = Offset(cx, cy)
            // The glow's alpha follows logoAlpha, so it fades in with the emblem; the gradient
            // runs from blue at 20% of that alpha through purple to transparent at the radius.
            val glowR = size.minDimension * 0.56f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        neonBlue.copy(alpha = logoAlpha.value * 0.2f),
                        neonPurple.copy(alpha = logoAlpha.value * 0.1f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = glowR,
                ),
                radius = glowR,
                center = center,
            )
            val arcR = size.minDimension * 0.36f
            // Outer arc: a 210 degree sweep whose start angle tracks ringRotation, so it turns
            // clockwise as the rotation grows.
            drawArc(
                brush = Brush.sweepGradient(
                    colors = listOf(
                        Color.Transparent,
                        neonBlue.copy(alpha = 0.65f),
                        neonPurple.copy(alpha = 0.45f),
                        Color.Transparent,
                    ),
                    center = center,
                ),
                startAngle = ringRotation.value,
                sweepAngle = 210f,
                useCenter = false,
                topLeft = Offset(cx - arcR, cy - arcR),
                size = Size(arcR * 2f, arcR * 2f),
                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
            )
            // Inner arc at 0.31 of the smaller dimension. Its start angle is the rotation times
            // -0.8, so at a rotation of 360 it sits at -288, turning slower than the outer arc and
            // in the opposite direction.
            val innerR = size.minDimension * 0.31f
            drawArc(
                brush = Brush.sweepGradient(
                    colors = listOf(
                        Color.Transparent,
                        neonPurple.copy(alpha = 0.45f),
                        Color.Transparent,
                    ),
                    center = center,
                ),
                startAngle = 0.8f * -ringRotation.value,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(cx - innerR, cy - innerR),
                size = Size(innerR * 2f, innerR * 2f),
                style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Skin-selected emblem with 3D spin, lift, zoom and fade
            val emblemPainter = painterResource(id = skin.emblemResId)
            Image(
                painter = emblemPainter,
                contentDescription = "CyriZo Logo",
                modifier = Modifier
                    .size(204.dp)
                    .graphicsLayer {
                        rotationY = flipRotationY
                        // Scaling the camera distance by density keeps the perspective of the Y
                        // flip alike across screen densities.
                        cameraDistance = 12f * density
                        scaleX = logoScale.value
                        scaleY = logoScale.value
                        // The hop offset is held in dp and converted to pixels here.
                        translationY = flipOffsetY.value.dp.toPx()
                        alpha = logoAlpha.value
                    },
            )

            Spacer(Modifier.height(14.dp))

            // Wordmark: core letters (U, M, A, X) fly in with the break; the rest fade in
            val letters = listOf('U', 'T', 'I', 'L', 'I', 'M', 'A', 'X')
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier.graphicsLayer {
                    scaleX = wordmarkScale.value
                    scaleY = wordmarkScale.value
                },
            ) {
                letters.forEachIndexed { i, ch ->
                    val isCoreLetter = when (ch) {
                        'U', 'M', 'A', 'X' -> true
                        else -> false
                    }
                    // Start offsets in dp for the core letters: U begins 104 to the right, and M,
                    // A and X begin 44, 76 and 108 to the left. With (1 - p) as the factor, X sits
                    // 54 dp left of its slot at p = 0.5, and every letter is in place at p = 1.
                    val gapX = when (i) {
                        0 -> 104f
                        5 -> -44f
                        6 -> -76f
                        7 -> -108f
                        else -> 0f
                    }
                    // Core letters start 144 dp above their slot and the rest 14 dp below, so the
                    // core letters drop in while the others rise.
                    val gapY = if (isCoreLetter) -144f else 14f
                    val letterAlpha = if (isCoreLetter) p.coerceIn(0f, 1f) else letterReveal.value
                    // Core letters scale from 0.5 to 1 with p (0.75 at p = 0.5); the others scale
                    // only from 0.9 to 1 as letterReveal grows.
                    val letterScale = if (isCoreLetter) 0.5f * p + 0.5f else letterReveal.value * 0.1f + 0.9f
                    // The last three letters take the skin's primary neon and the first letter its
                    // own tint; the rest stay silver.
                    val letterColor = when {
                        i >= 5 -> neonBlue
                        i == 0 -> skin.uLetterTint
                        else -> BrushedSilver
                    }
                    // Below a glow of 0.02 no shadow is set at all. Otherwise the blur grows with
                    // the glow: 72 at full glow, 45 at the settled 0.55.
                    val shadow = if (wordmarkGlow.value > 0.02f) {
                        Shadow(
                            color = neonBlue.copy(alpha = 1f * wordmarkGlow.value),
                            offset = Offset.Zero,
                            blurRadius = 12f + 60f * wordmarkGlow.value,
                        )
                    } else null

                    Text(
                        text = ch.toString(),
                        modifier = Modifier.graphicsLayer {
                            translationX = ((1f - p) * gapX).dp.toPx()
                            // Core letters fall with p and the others rise with letterReveal, so
                            // each group moves in its own stage.
                            translationY = ((1f - (if (isCoreLetter) p else letterReveal.value)) * gapY).dp.toPx()
                            scaleX = letterScale
                            scaleY = letterScale
                            alpha = letterAlpha
                        },
                        style = TextStyle(
                            shadow = shadow,
                            color = letterColor,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.ExtraBold,
                        ),
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            // Tagline — brushed silver
            Text(
                text = "UTILITY TO THE MAX",
                color = BrushedSilver.copy(alpha = 0.72f * letterReveal.value),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 4.5.sp,
            )

            Spacer(Modifier.height(44.dp))

            // Progress bar — idle until fill animation runs
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.62f)
                    .height(3.5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.10f)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.value.coerceIn(0.02f, 1f))
                        .height(3.5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    neonPurple,
                                    neonBlue,
                                    neonPurple,
                                ),
                            ),
                        ),
                )
            }

            Spacer(Modifier.height(14.dp))
            Text(
                text = statusText,
                color = MutedSteel.copy(alpha = 0.85f * logoAlpha.value),
                fontSize = 13.sp,
            )

            Spacer(Modifier.height(6.dp))
            Text(
                text = "v1.0.1.51",
                color = MutedSteel.copy(alpha = 0.72f * logoAlpha.value),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
            )

        }
    }
}
