package com.cyrizo.app.core.cleaner

import android.net.Uri

/**
 * One flagged photo, with the [bucket] it falls into and a human-readable
 * [detailNote] explaining why it was flagged.
 */
data class SmartPhotoItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val dateTakenMs: Long,
    val bucket: SmartPhotoBucket,
    val detailNote: String,
    val isPreferredLocation: Boolean
)
