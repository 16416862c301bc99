package com.cyrizo.app.core.max

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single app-wide entry point to Max Mode privilege. No backend is
 * implemented yet: it always reports itself as disconnected and fails every
 * shell command.
 */
internal object MaxPrivilegeManager : MaxPrivilegeBridge {

    /**
     * Only this object can change the state. Callers get the read-only view below.
     */
    private val _state = MutableStateFlow<MaxConnectionState>(MaxConnectionState.Disconnected)
    override val connectionState: StateFlow<MaxConnectionState> = _state.asStateFlow()

    override suspend fun detectAvailableBackend(): MaxBackendType {
        // No backend is implemented yet, so none is reported.
        return MaxBackendType.NONE
    }

    override suspend fun executeShell(command: String): Result<String> {
        // Callers must handle this failure. getOrThrow would raise the IllegalStateException.
        return Result.failure(
            IllegalStateException("Max Mode engine is not connected yet.")
        )
    }
}
