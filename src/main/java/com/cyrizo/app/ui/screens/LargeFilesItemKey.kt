/*
 * Turns a per-file key function into an index lookup by reading that index from `items`.
 */
package com.cyrizo.app.ui.screens

class LargeFilesItemKey(
    private val key: Function1<@ParameterName(name = "it") com.cyrizo.app.core.cleaner.ScannedMediaFile, Any>,
    private val items: List<com.cyrizo.app.core.cleaner.ScannedMediaFile>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
