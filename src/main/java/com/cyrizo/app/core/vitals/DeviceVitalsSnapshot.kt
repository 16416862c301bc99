package com.cyrizo.app.core.vitals

/**
 * Point-in-time reading of battery, thermal, memory and storage state,
 * together with the overall health verdict derived from it.
 */
data class DeviceVitalsSnapshot(
    // Battery
    val batteryPercent: Int,
    val isCharging: Boolean,
    val batteryTempC: Float,
    val batteryVoltageV: Float,
    val currentMa: Int,
    val powerWatts: Float,

    // Thermal
    val thermalStatus: Int,
    val thermalLabel: String,

    // Memory
    val ramUsedBytes: Long,
    val ramTotalBytes: Long,

    // Storage
    val storageUsedBytes: Long,
    val storageTotalBytes: Long,

    // Installed apps
    val installedUserAppsCount: Int,

    // Verdict
    val verdict: HealthVerdict,
) {
    /**
     * A 0..1 fraction despite the name; a zero or negative total yields 0 instead of dividing by
     * zero. Example: 3 GB used of 4 GB gives 0.75.
     */
    val ramUsedPercent: Float
        get() = if (ramTotalBytes <= 0) 0f
                else (ramUsedBytes.toFloat() / ramTotalBytes).coerceIn(0f, 1f)

    /**
     * Same rule as RAM; used bytes above the total clamp to 1.
     */
    val storageUsedPercent: Float
        get() = if (storageTotalBytes <= 0) 0f
                else (storageUsedBytes.toFloat() / storageTotalBytes).coerceIn(0f, 1f)
}
