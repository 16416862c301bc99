/*
 * Immutable record of one stored alert: ids, time, texts, urgency, optional package.
 */
package com.cyrizo.app.core.watchdog

data class StoredAlertRecord(
    val id: Long,
    val notifId: Int,
    val timestampMs: Long,
    val title: String,
    val body: String,
    val detail: String,
    val isUrgent: Boolean,
    val packageName: String? = null
)
