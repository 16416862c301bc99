package com.cyrizo.app.core.watchdog

/** Result of a stop-strike check for one culprit package. */
data class StrikeOutcome(
    val strikeCount7d: Int,
    val shouldFreezeNow: Boolean,
    val isStockProtected: Boolean,
    val isKnownBackupApp: Boolean,
    val policy: AppStrikePolicy
)
