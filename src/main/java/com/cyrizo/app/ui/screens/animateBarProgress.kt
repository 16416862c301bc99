/*
 * Suspends until the bar progress eases from its current value to 0.8 over 3,400 ms. It starts
 * fast and ends slow, and it returns only when the animation finishes or is cancelled.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateBarProgress(barProgress: Animatable<Float, AnimationVector1D>) {
    barProgress.animateTo(
        targetValue = 0.8f,
        animationSpec = tween(
            durationMillis = 3_400,
            easing = FastOutSlowInEasing,
        ),
    )
}
