/*
 * Pairs a package name with the name shown for it.
 */
package com.cyrizo.app.core.cleaner

data class InstalledCloudApp(
    val packageName: String,
    val displayName: String,
)
