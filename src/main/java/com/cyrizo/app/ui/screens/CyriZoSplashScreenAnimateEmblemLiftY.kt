/*
 * Moves the emblem's Y lift to -28 over 1150 ms, matching the emblem scale tween's duration and
 * easing, and suspends until done.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateEmblemLiftY(emblemLiftY: Animatable<Float, AnimationVector1D>) {
    emblemLiftY.animateTo(-28f, animationSpec = tween(1150, easing = FastOutSlowInEasing))
}
