package com.cyrizo.app.core.cleaner

import android.net.Uri

/**
 * One flagged photo, with the [bucket] it falls into and a human-readable
 * [rationale] explaining why it was flagged.
 */
data class SmartPhotoItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val dateTaken: Long,
    val bucket: SmartPhotoBucket,
    val rationale: String,
    val isLikelyAccidental: Boolean
)
