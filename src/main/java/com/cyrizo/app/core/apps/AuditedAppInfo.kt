package com.cyrizo.app.core.apps

/**
 * Audit data for one installed app: package metadata, install/update/usage
 * times and per-app storage sizes in bytes.
 */
data class AuditedAppInfo(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val firstInstallTimeMs: Long,
    val lastUpdateTimeMs: Long,
    val lastTimeUsedMs: Long,
    val totalForegroundTimeMs: Long,
    val appBytes: Long,
    val dataBytes: Long,
    val cacheBytes: Long
) {
    /**
     * Sum of the three sizes, e.g. 10 + 5 + 2 bytes gives 17.
     */
    val totalBytes: Long get() = appBytes + dataBytes + cacheBytes
}
