/*
 * Turns an item-to-key function into an index lookup over the given list.
 */
package com.cyrizo.app.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
