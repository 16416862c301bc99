package com.cyrizo.app.ui.screens

import android.net.Uri

/**
 * As a data class, two items are equal only when all seven fields match.
 */
data class TrashedMediaItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val ownerPackage: String,
    val sourceTool: String,
)
