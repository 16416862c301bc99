/*
 * Each system-cleaner filter category carries a display title, a one-line description and a
 * SafetyLevel, so one enum value supplies the text and safety rating for that filter.
 */
package com.cyrizo.app.core.cleaner

/** Filter categories for the system cleaner. */
enum class SystemFilterType(
    val title: String,
    val description: String,
    val safety: SafetyLevel
) {
    EMPTY_FOLDERS(
        "Empty Folders (Multi-Pass)",
        "Removes empty & nested empty directories",
        SafetyLevel.SAFE
    ),
    LEFTOVER_APKS(
        "Leftover APKs & Installers",
        "Forgotten .apk / .apks / .xapk files",
        SafetyLevel.SAFE
    ),
    TEMP_FILES(
        "Temp & Backup Junk",
        ".tmp, .temp, .bak, .old, .cache files",
        SafetyLevel.SAFE
    ),
    THUMBNAILS(
        "Thumbnail Caches",
        "Regenerable .thumbnails preview caches",
        SafetyLevel.SAFE
    ),
    /**
     * LOG_FILES is the only category given SafetyLevel.REVIEW; the other four are SAFE.
     */
    LOG_FILES(
        "Log Files",
        "Old *.log diagnostic text files",
        SafetyLevel.REVIEW
    )
}
