package com.cyrizo.app.ui.screens

/** Maps a list index to the key of the item at that index. */
class KeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up on each call; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
