/*
 * Turns a per-item key function into a lookup by index, and an index outside items throws.
 */
package com.cyrizo.app.ui.screens

class MaxAppControlItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ) = key.invoke(items[index])
}
