package com.cyrizo.app.ui.screens

import kotlin.jvm.internal.Lambda

object MaxAppControlItemsKeyDefault : Lambda<Any?>(
    arity = 1,
), (Any?) -> Any?{
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(
        it: Any?,
    ) = null
}
