/*
 * A key function that ignores its argument and always returns null.
 */
package com.cyrizo.app.ui.screens

object LargeFilesDefaultKey :
    Function1<@ParameterName(name = "it") Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
