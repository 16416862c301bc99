/*
 * Lists four sort choices, each with the label text shown to users.
 */
package com.cyrizo.app.ui.screens

internal enum class AppSortMode(val label: String) {
    NAME("Name"),
    SIZE("Size"),
    LAST_USED("Last Used"),
    INSTALLED("Installed")
}
