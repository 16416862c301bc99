package com.cyrizo.app.ui.screens

import android.net.Uri
import java.util.concurrent.TimeUnit

/**
 * As a data class, two items are equal only when all nine fields match.
 */
data class TrashedMediaItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val ownerPackage: String,
    val sourceTool: String,
    val dateTakenMs: Long,
    // MediaStore's date_expires, in seconds: the moment the system purges the trashed file.
    val dateExpiresSec: Long,
) {
    /**
     * Whole days left before the purge, rounded up, so a file trashed a minute ago shows the full
     * 30 and one past its expiry shows 0.
     */
    val daysUntilPurge: Int
        get() {
            val leftMs = TimeUnit.SECONDS.toMillis(dateExpiresSec) - System.currentTimeMillis()
            return ((leftMs + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1)).coerceAtLeast(0L).toInt()
        }
}
