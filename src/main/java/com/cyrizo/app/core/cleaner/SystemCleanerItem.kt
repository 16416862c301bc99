package com.cyrizo.app.core.cleaner

import android.net.Uri

/**
 * One junk file or directory flagged by the system cleaner, with the
 * [filterType] that matched it.
 */
data class SystemCleanerItem(
    val uri: Uri,
    val name: String,
    val parentPath: String,
    val sizeBytes: Long,
    val filterType: SystemFilterType,
    val isDirectory: Boolean
)
