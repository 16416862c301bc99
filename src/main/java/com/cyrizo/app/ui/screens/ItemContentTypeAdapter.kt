/*
 * Maps a list index to its item's content type through the given selector.
 */
package com.cyrizo.app.ui.screens

class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
