package com.cyrizo.app.ui.screens

/**
 * Adapts a per-item key extractor for grid items to an index-based `(Int) -> Any` signature.
 */
class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
