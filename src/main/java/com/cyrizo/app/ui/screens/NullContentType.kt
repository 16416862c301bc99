package com.cyrizo.app.ui.screens

// Default content type for lazy list items: every item maps to null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * A null type for every item lets any item's composition be reused for any other.
     */
    override fun invoke(it: Any?): Nothing? = null
}
