/*
 * Fades the fill letters' alpha to fully opaque (1) over 780 ms, starting from whatever value the
 * Animatable holds when called.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateFillLettersAlpha(fillLettersAlpha: Animatable<Float, AnimationVector1D>) {
    fillLettersAlpha.animateTo(1f, animationSpec = tween(780, easing = FastOutSlowInEasing))
}
