package com.cyrizo.app.core.cleaner

data class CloudBackupSummary(
    val cameraPhotoCount: Int,
    val cameraTotalBytes: Long,
    val installedCloudApps: List<InstalledCloudApp>,
)
