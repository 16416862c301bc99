/*
 * Shrinks the emblem scale from its current value to 0.88 over 1150 ms with FastOutSlowIn easing,
 * suspending until the tween ends.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateEmblemScale(emblemScale: Animatable<Float, AnimationVector1D>) {
    emblemScale.animateTo(0.88f, animationSpec = tween(1150, easing = FastOutSlowInEasing))
}
