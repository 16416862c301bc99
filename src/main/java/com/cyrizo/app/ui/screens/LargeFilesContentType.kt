/*
 * Gives the content type for a list index by applying `contentType` to the file at that index.
 */
package com.cyrizo.app.ui.screens

import com.cyrizo.app.core.cleaner.ScannedMediaFile

class LargeFilesContentType(
    private val contentType: (ScannedMediaFile) -> Any?,
    private val items: List<ScannedMediaFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
