/*
 * Pairs estimated backed-up photo count and size with installed cloud apps.
 */
package com.cyrizo.app.core.cleaner

data class CloudBackupSummary(
    val totalPhotosBackedUpEstimate: Int,
    val sizeBackedUpBytesEstimate: Long,
    val installedCloudApps: List<InstalledCloudApp>,
)
