/*
 * Suspends while the ring rotation moves linearly to 1080 over 11,000 ms. Read as degrees from
 * zero, that is three turns at about 98 degrees per second.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateRingRotation(ringRotation: Animatable<Float, AnimationVector1D>) {
    ringRotation.animateTo(
        targetValue = 1080f,
        animationSpec = tween(
            durationMillis = 11_000,
            easing = LinearEasing,
        ),
    )
}
