/*
 * A key function that ignores its argument and always returns null.
 */
package com.cyrizo.app.ui.screens

object LargeFilesDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
