package com.cyrizo.app.core.update

/**
 * Represents the update status of the local application in relation to version threshold parameters.
 */
sealed class UpdateState {
    /** The application is running a current or newer version. No updates necessary. */
    data object UpToDate : UpdateState()

    /** A newer optional build is available. */
    data class SoftUpdateAvailable(
        val latestVersion: String,
        val notes: String
    ) : UpdateState()

    /** The running application code is below the minimum compatible threshold. */
    data class HardUpdateRequired(
        val minVersion: String,
        val reason: String
    ) : UpdateState()
}
