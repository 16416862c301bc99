/*
 * Records one package-linked path, its parent bucket and size in bytes.
 */
package com.cyrizo.app.core.cleaner

data class DeepCorpseItem(
    val packageName: String,
    val fullPath: String,
    val parentBucket: String,
    val sizeBytes: Long,
)
