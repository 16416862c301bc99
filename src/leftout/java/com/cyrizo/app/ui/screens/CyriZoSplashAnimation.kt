/*
 * Plays a splash sequence as one suspending function. It launches several side animations on the
 * given scope, then drives the emblem spin itself frame by frame in four phases: ramp up, cruise,
 * exponential decay, and an eased stop on a whole turn. After that it steps through timed stages
 * that end in a fade-out and a call to finishOnce. The Ref holders carry angle, velocity and the
 * last frame time across the withFrameNanos lambdas and the loops. lastNanos carries over between
 * phases, so each phase's first dt is the real gap since the previous frame.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// runSplashAnimation orchestrates the splash flow via structured concurrency.
internal suspend fun runSplashAnimation(
    scope: CoroutineScope,
    wordmarkGlowAlpha: Animatable<Float, AnimationVector1D>,
    exitAlpha: Animatable<Float, AnimationVector1D>,
    statusLine: MutableState<String>,
    emblemAlpha: Animatable<Float, AnimationVector1D>,
    emblemScale: Animatable<Float, AnimationVector1D>,
    ringRotation: Animatable<Float, AnimationVector1D>,
    barProgress: Animatable<Float, AnimationVector1D>,
    emblemSpinDeg: MutableFloatState,
    emblemLiftY: Animatable<Float, AnimationVector1D>,
    breakProgress: Animatable<Float, AnimationVector1D>,
    fillLettersAlpha: Animatable<Float, AnimationVector1D>,
    canSkip: MutableState<Boolean>,
    wordmarkThrobScale: Animatable<Float, AnimationVector1D>,
    onFinished: () -> Unit,
    dismissed: MutableState<Boolean>
) {
    val startMs = System.currentTimeMillis()
    // Handed to runModuleCheck; the cruise loop only ends once its element is true.
    val modulesReady = Ref.BooleanRef()
    modulesReady.element = false

    // Kick independent animations in parallel.
    scope.launch { runModuleCheck(modulesReady, statusLine) }
    scope.launch { animateEmblemAlpha(emblemAlpha) }
    scope.launch { animateEmblemScale(emblemScale) }
    scope.launch { spinRing(ringRotation) }
    scope.launch { animateBarProgress(barProgress) }

    // The spin starts 420 ms after the launched animations.
    delay(420L)

    // ── Dynamic spinner: ease in → cruise (unknown ETA) → decelerate and stop at 12 o'clock ──
    val angle = Ref.FloatRef()
    angle.element = 0f
    val velocity = Ref.FloatRef()
    velocity.element = 0f
    // Cruise speed in degrees per second, about 5.4 turns per second.
    val maxVelocity = 1950f
    val lastNanos = Ref.LongRef()
    lastNanos.element = 0L

    val elapsedUp = Ref.FloatRef()
    elapsedUp.element = 0f

    // Ease-in to cruise speed (~0.85s)
    while (elapsedUp.element < 0.85f) {
        withFrameNanos { frameNanos ->
            if (lastNanos.element != 0L) {
                // dt is clamped to 0–50 ms, so a stalled frame cannot jump the angle. The later
                // phases repeat this clamp.
                val dt = ((frameNanos - lastNanos.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
                elapsedUp.element += dt
                val t = (elapsedUp.element / 0.85f).coerceIn(0f, 1f)
                // Quadratic ramp: at t = 0.5 the velocity is 0.25 × 1950 = 487.5°/s.
                val ease = t * t
                velocity.element = ease * maxVelocity
                angle.element += velocity.element * dt
                setEmblemSpinDeg(emblemSpinDeg, angle.element)
            }
            lastNanos.element = frameNanos
        }
    }

    // Cruise — spin until modules finish AND minimum splash time elapsed (~2.2s)
    while (!modulesReady.element || System.currentTimeMillis() - startMs < 2_200L) {
        withFrameNanos { frameNanos ->
            val dt = ((frameNanos - lastNanos.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
            angle.element += velocity.element * dt
            setEmblemSpinDeg(emblemSpinDeg, angle.element)
            lastNanos.element = frameNanos
        }
    }

    // ── Exponential slow-down until the velocity falls to 165°/s ──
    while (velocity.element > 165f) {
        withFrameNanos { frameNanos ->
            val dt = ((frameNanos - lastNanos.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
            // Decay rate 1.55/s. Falling from 1950 to 165°/s takes about ln(1950/165)/1.55 ≈ 1.6
            // s.
            velocity.element *= exp(-1.55f * dt)
            angle.element += velocity.element * dt
            setEmblemSpinDeg(emblemSpinDeg, angle.element)
            lastNanos.element = frameNanos
        }
    }

    // Stop at a multiple of 360° (top of circle). Keep a long final arc so we do not snap early.
    val currentMod = angle.element % 360f
    val remaining = Ref.FloatRef()
    remaining.element = 360f - currentMod
    // Guarantees a final arc of at least 110°. For example, angle % 360 = 300 gives 60, which is
    // raised to 420.
    if (remaining.element < 110f) remaining.element += 360f
    val targetAngle = angle.element + remaining.element

    // The last velocity from the decay phase, just at or below 165°/s, becomes the peak speed of
    // the final arc.
    val vStart = velocity.element

    // Ease-out: velocity proportional to sqrt(fraction left), never below 22°/s
    while (angle.element < targetAngle - 0.5f) {
        withFrameNanos { frameNanos ->
            val dt = ((frameNanos - lastNanos.element) / 1_000_000_000f).coerceIn(0f, 0.05f)
            val distLeft = (targetAngle - angle.element).coerceAtLeast(0f)
            val prog = (distLeft / remaining.element).coerceIn(0f, 1f)
            // With a quarter of the arc left, speed is half of vStart; the 22°/s floor keeps the
            // last degrees from stalling.
            val vNow = (vStart * sqrt(prog)).coerceIn(22f, vStart)
            angle.element += vNow * dt
            // Prevents a large dt from overshooting the stop point.
            angle.element = angle.element.coerceAtMost(targetAngle)
            setEmblemSpinDeg(emblemSpinDeg, angle.element)
            lastNanos.element = frameNanos
        }
    }
    setEmblemSpinDeg(emblemSpinDeg, targetAngle)
    setStatusLine(statusLine, "All systems armed — Ready")

    // Launched without waiting, so it runs alongside the 420 ms pause.
    scope.launch { animateBarProgressFinish(barProgress) }
    delay(420L)

    // ── ① Emblem lifts ──
    scope.launch { liftEmblem(emblemLiftY) }
    scope.launch { scaleEmblem(emblemScale) }
    scope.launch { animateBreak(breakProgress) }
    delay(780L)

    // ── ② Letters fill in ──
    scope.launch { fillLetters(fillLettersAlpha) }
    delay(820L)

    // ── ③ Skip becomes available BEFORE the throb + exit ──
    setCanSkip(canSkip, true)

    // ── ④ Wordmark throb ──
    scope.launch { throbWordmark(wordmarkThrobScale) }
    // animateTo suspends until the glow reaches 1, so the steps below wait for it while the throb
    // runs concurrently.
    wordmarkGlowAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(780, easing = FastOutSlowInEasing)
    )
    delay(280L)

    // ── ⑤ Exit: glow settles to 0.15, then the whole screen fades out ──
    scope.launch { throbWordmarkOut(wordmarkThrobScale) }
    wordmarkGlowAlpha.animateTo(
        targetValue = 0.15f,
        animationSpec = tween(820, easing = FastOutSlowInEasing)
    )
    delay(900L)

    exitAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(450, easing = FastOutSlowInEasing)
    )

    // Reached about 5.25 s after the spin stops: 420+780+820+780+280+820+900+450 ms of pauses and
    // awaited animations.
    finishOnce(onFinished, dismissed)
}
