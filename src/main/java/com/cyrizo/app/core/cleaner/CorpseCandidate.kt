/*
 * Records a folder's Uri, size, file count, keeper flag and reason text.
 */
package com.cyrizo.app.core.cleaner

import android.net.Uri

data class CorpseCandidate(
    val uri: Uri,
    val folderName: String,
    val sizeBytes: Long,
    val fileCount: Int,
    val isKeeper: Boolean,
    val reason: String,
)
