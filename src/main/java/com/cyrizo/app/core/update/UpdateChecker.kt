/*
 * Compares the installed build's fixed version code with a remote minimum code and a remote latest
 * code, maps the result to one of three update states and logs it.
 */
package com.cyrizo.app.core.update

import com.cyrizo.app.core.logging.AppLogger

/**
 * Evaluates remote version codes against the currently installed app build.
 *
 * All version logic is derived from integer version codes rather than display
 * strings.
 */
object UpdateChecker {

    fun evaluateVersion(
        minRequiredCode: Int,
        latestCode: Int,
        latestName: String,
        releaseNotes: String
    ): UpdateState {
        val current = 1000153

        // The minimum check runs first, so it wins when both apply: minRequired 1000200 gives
        // HardUpdateRequired. An equal latest code of 1000153 gives UpToDate.
        val result: UpdateState = if (current < minRequiredCode) {
            UpdateState.HardUpdateRequired(latestName, releaseNotes)
        } else if (current < latestCode) {
            UpdateState.SoftUpdateAvailable(latestName, releaseNotes)
        } else {
            UpdateState.UpToDate
        }

        AppLogger.i(AppLogger.Category.UPDATE, "Update check evaluated: current=$current result=$result")
        return result
    }

}
