package com.cyrizo.app.core.cleaner

import android.net.Uri

/** A media file found by a storage scan. */
data class ScannedMediaFile(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val dateModifiedSec: Long,
    val mimeType: String
)
