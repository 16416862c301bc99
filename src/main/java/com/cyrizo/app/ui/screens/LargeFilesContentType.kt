/*
 * Gives the content type for a list index by applying `contentType` to the file at that index.
 */
package com.cyrizo.app.ui.screens

class LargeFilesContentType(
    private val contentType: Function1<@ParameterName(name = "it") com.cyrizo.app.core.cleaner.ScannedMediaFile, Any?>,
    private val items: List<com.cyrizo.app.core.cleaner.ScannedMediaFile>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
