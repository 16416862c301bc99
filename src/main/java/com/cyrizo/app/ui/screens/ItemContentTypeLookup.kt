/*
 * Turns an item-to-content-type function into an index lookup. Indices outside the list throw.
 */
package com.cyrizo.app.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
