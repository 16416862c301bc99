package com.cyrizo.app.ui.screens

/** Default item key for lazy lists: no key. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, whatever the item, so no item gets a key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
