package com.cyrizo.app.core.max

import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction over the privilege backend that runs Max Mode's shell
 * commands, so callers don't depend on a specific backend.
 */
interface MaxPrivilegeBridge {
    /**
     * A StateFlow always holds a current value, so new collectors get the latest state at once.
     */
    val connectionState: StateFlow<MaxConnectionState>

    suspend fun detectAvailableBackend(): MaxBackendType

    /**
     * Runs a single shell command through the connected backend. Returns the
     * command's output on success, or a failure if it can't be run.
     */
    suspend fun executeShell(command: String): Result<String>
}
