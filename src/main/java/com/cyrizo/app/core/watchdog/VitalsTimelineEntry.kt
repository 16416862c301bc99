package com.cyrizo.app.core.watchdog

import com.cyrizo.app.core.vitals.HealthSeverity

/**
 * A single vitals history snapshot for the Vitals Timeline.
 */
data class VitalsTimelineEntry(
    val id: Long,
    val timestampMs: Long,
    val batteryPercent: Int,
    val isCharging: Boolean,
    val screenOn: Boolean,
    val batteryTempC: Float,
    val batteryVoltageV: Float,
    val currentMa: Int,
    val powerWatts: Float,
    val thermalStatus: Int,
    val ramUsedBytes: Long,
    val ramTotalBytes: Long,
    val severity: HealthSeverity,
    val note: String?,
)
