package com.cyrizo.app.core.watchdog

/**
 * Representation of an active watchdog alert.
 */
data class ActiveWatchdogAlert(
    val id: Int,
    val title: String,
    val body: String,
    /** Human-readable detail/reason for the alert */
    val detail: String = body,
    val postedAtMs: Long,
    /** True for urgent alerts, false for info/warning alerts */
    val isUrgent: Boolean = true,
    /** Package name for the subject app, if any */
    val packageName: String? = null
)
