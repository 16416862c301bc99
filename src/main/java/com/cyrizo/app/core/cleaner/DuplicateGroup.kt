package com.cyrizo.app.core.cleaner

data class DuplicateGroup(
    val hash: String,
    val sizeBytes: Long,     // size of ONE file in the group
    val files: List<ScannedMediaFile>,
) {
    /**
     * One copy is kept, so three 10-byte files give 20. An empty group gives 0, never a negative
     * value.
     */
    val reclaimableBytes: Long get() = sizeBytes * (files.size - 1).coerceAtLeast(0)
}
