/*
 * Three ordered safety levels, each carrying a display label matching its name.
 */
package com.cyrizo.app.core.cleaner

enum class SafetyLevel(val label: String) {
    SAFE("SAFE"),
    REVIEW("REVIEW"),
    CAREFUL("CAREFUL")
}
