/*
 * Turns a per-file key function into an index lookup by reading that index from `items`.
 */
package com.cyrizo.app.ui.screens

import com.cyrizo.app.core.cleaner.ScannedMediaFile

class LargeFilesItemKey(
    private val key: (ScannedMediaFile) -> Any,
    private val items: List<ScannedMediaFile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
