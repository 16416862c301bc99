package com.cyrizo.app.ui.screens

/** UI-side row model: a package plus display label and current disabled state. */
data class MaxAppControlRow(
    val packageName: String,
    val label: String,
    val disabled: Boolean,
    /** Safety classification tag. */
    val statusNote: String
)
