package com.cyrizo.app.ui.screens

/**
 * Default per-item selector that yields null for every item.
 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item maps to the same null.
     */
    override fun invoke(it: Any?): Any? = null
}
