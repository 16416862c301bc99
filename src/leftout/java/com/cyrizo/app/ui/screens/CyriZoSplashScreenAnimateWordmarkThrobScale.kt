/*
 * Grows the wordmark scale to 1.08 over 780 ms; because animateTo suspends, a caller running steps
 * in sequence waits the full duration.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateWordmarkThrobScale(wordmarkThrobScale: Animatable<Float, AnimationVector1D>) {
    wordmarkThrobScale.animateTo(1.08f, animationSpec = tween(780, easing = FastOutSlowInEasing))
}
