/*
 * Holds one process row; every numeric value is already a display string.
 */
package com.cyrizo.app.ui.screens

data class XRayProcessRow(
    val pid: String,
    val user: String,
    val cpuPercent: String,
    val ramDisplay: String,
    val rawName: String,
    val friendlyName: String,
    val isProtectedSystem: Boolean,
)
