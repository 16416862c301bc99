/*
 * A per-item function that returns null for every input it gets.
 */
package com.cyrizo.app.ui.screens

object MaxAppControlItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(
        it: Any?,
    ) = null
}
