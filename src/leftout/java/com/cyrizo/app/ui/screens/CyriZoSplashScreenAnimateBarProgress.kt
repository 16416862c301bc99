/*
 * Eases the bar progress Animatable from its current value to 1 over 450 ms, suspending the caller
 * until it finishes or is cancelled.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateBarProgress(barProgress: Animatable<Float, AnimationVector1D>) {
    barProgress.animateTo(1f, animationSpec = tween(450, easing = FastOutSlowInEasing))
}
