package com.cyrizo.app.core.cleaner

/** One named block of the storage map, with its path and size. */
data class StorageMapBlock(val name: String, val path: String, val sizeBytes: Long)
