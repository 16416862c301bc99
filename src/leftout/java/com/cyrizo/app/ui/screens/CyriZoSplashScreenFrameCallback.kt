/*
 * Bundles a time ref, start and end values, a value ref, a target ref and a float state, and
 * passes each frame time with them to cyriZoSplashScreenLambda, returning its result.
 */
package com.cyrizo.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Ref

private class CyriZoSplashScreenFrameCallback(
    private val timeRef: Ref.LongRef,
    private val startValue: Float,
    private val valueRef: Ref.FloatRef,
    private val endValue: Float,
    private val targetRef: Ref.FloatRef,
    private val floatState: MutableFloatState
) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? = cyriZoSplashScreenLambda(this.timeRef, this.startValue, this.valueRef, this.endValue, this.targetRef, this.floatState, frameTime)
}
