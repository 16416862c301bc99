package com.cyrizo.app.core.cleaner

import android.net.Uri

/**
 * A photo that is a candidate for squeezing, with its pixel [width] and
 * [height].
 */
data class SqueezeCandidate(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int
)
