package com.cyrizo.app.core.watchdog

/**
 * Battery-charge health over a window of battery samples.
 */
data class ChargeHealthSummary(
    val totalSamples: Int,
    val fullPluggedSamples: Int,
    val hotChargeSamples: Int,
    val peakChargeTempC: Float,
    val peakChargeWatts: Float,
    val peakDrainMa: Int,
)
