/*
 * Holds one quarantined file's identity, original location, type, stored path and byte size.
 */
package com.cyrizo.app.core.cleaner

import android.net.Uri

data class QuarantinedFile(
    val id: String,
    val originalName: String,
    val originalParentUri: Uri,
    val mimeType: String,
    val quarantinePath: String,
    val sizeBytes: Long
)
