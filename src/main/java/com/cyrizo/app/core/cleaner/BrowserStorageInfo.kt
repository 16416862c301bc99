/*
 * Holds one package's app, data and cache byte sizes.
 */
package com.cyrizo.app.core.cleaner

data class BrowserStorageInfo(
    val packageName: String,
    val appName: String,
    val appBytes: Long,
    val dataBytes: Long,
    val cacheBytes: Long,
) {
    /**
     * Recomputed on each access, never stored.
     */
    val totalBytes: Long get() = appBytes + dataBytes + cacheBytes
}
