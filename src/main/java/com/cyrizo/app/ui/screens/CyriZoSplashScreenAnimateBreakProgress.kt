/*
 * Drives the break progress Animatable to 1 over 1350 ms with FastOutSlowIn easing, suspending
 * until the tween completes or is cancelled.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateBreakProgress(breakProgress: Animatable<Float, AnimationVector1D>) {
    breakProgress.animateTo(1f, animationSpec = tween(1350, easing = FastOutSlowInEasing))
}
