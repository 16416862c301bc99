/*
 * Suspends while the wordmark throb scale eases from its current value back to 1 over 820 ms. It
 * starts fast and ends slow, and it returns once the scale settles.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateWordmarkThrobScale(wordmarkThrobScale: Animatable<Float, AnimationVector1D>) {
    wordmarkThrobScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 820,
            easing = FastOutSlowInEasing,
        ),
    )
}
