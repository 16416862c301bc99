/*
 * Suspends while the emblem scale eases from its current value to 1 over 700 ms. It starts fast
 * and ends slow, and it resumes the caller only at the end.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateEmblemScale(emblemScale: Animatable<Float, AnimationVector1D>) {
    emblemScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 700,
            easing = FastOutSlowInEasing,
        ),
    )
}
