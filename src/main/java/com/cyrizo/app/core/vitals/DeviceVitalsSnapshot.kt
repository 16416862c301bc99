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

    // Read time; a new snapshot always has a new key, which the alerts banner refreshes on.
    val fetchedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * A 0..1 fraction; a zero or negative total yields 0 instead of dividing by
     * zero. Example: 3 GB used of 4 GB gives 0.75.
     */
    val ramUsedFraction: Float
        get() = if (ramTotalBytes <= 0) 0f
                else (ramUsedBytes.toFloat() / ramTotalBytes).coerceIn(0f, 1f)

    /**
     * Same rule as RAM; used bytes above the total clamp to 1.
     */
    val storageUsedFraction: Float
        get() = if (storageTotalBytes <= 0) 0f
                else (storageUsedBytes.toFloat() / storageTotalBytes).coerceIn(0f, 1f)

    /**
     * The readings grouped the way the Health tab lists them, in this fixed order: Battery,
     * Thermal, Memory, Storage, Apps. Temperatures are in °C and sizes in binary GB.
     */
    fun byCategory(): Map<String, List<VitalMetric>> = linkedMapOf(
        "Battery" to listOf(
            VitalMetric("Level", if (isCharging) "$batteryPercent% • Charging" else "$batteryPercent%"),
            VitalMetric("Temperature", "%.1f°C".format(batteryTempC)),
            VitalMetric("Voltage", "%.2f V".format(batteryVoltageV)),
            // Only the size of the current is shown; the label already says which way it flows.
            VitalMetric(if (isCharging) "Charge rate" else "Drain rate", "${kotlin.math.abs(currentMa)} mA • ${"%.1f".format(powerWatts)} W"),
        ),
        "Thermal" to listOf(VitalMetric("Status", thermalLabel)),
        "Memory" to listOf(
            VitalMetric("RAM in use", "${gb(ramUsedBytes)} of ${gb(ramTotalBytes)}", ramUsedFraction),
        ),
        "Storage" to listOf(
            VitalMetric("Internal storage used", "${gb(storageUsedBytes)} of ${gb(storageTotalBytes)}", storageUsedFraction),
        ),
        "Apps" to listOf(VitalMetric("User apps installed", installedUserAppsCount.toString())),
    )

    // 1024-based, one decimal: 3_221_225_472 bytes gives "3.0 GB".
    private fun gb(bytes: Long): String = "%.1f GB".format(bytes / 1024.0 / 1024.0 / 1024.0)
}

/** One reading of a category; usedFraction (0..1) is set for readings drawn as a usage bar. */
data class VitalMetric(
    val label: String,
    val value: String,
    val usedFraction: Float? = null,
)
