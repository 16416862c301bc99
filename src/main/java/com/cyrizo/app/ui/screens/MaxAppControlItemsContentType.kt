/*
 * Adapts a per-item content-type function into a lookup by index over the given item list.
 */
package com.cyrizo.app.ui.screens

class MaxAppControlItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ) = contentType.invoke(items[index])
}
