/*
 * Suspends while the emblem alpha eases from wherever it currently is to 1 over 380 ms. Another
 * animateTo call on this Animatable cancels it.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateEmblemAlpha(emblemAlpha: Animatable<Float, AnimationVector1D>) {
    emblemAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 380,
            easing = FastOutSlowInEasing,
        ),
    )
}
