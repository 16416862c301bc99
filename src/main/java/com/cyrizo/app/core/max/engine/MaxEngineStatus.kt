package com.cyrizo.app.core.max.engine

/**
 * The live status of CyriZo's Max Engine connection.
 *
 * @property state The current connection state.
 * @property uid The UID of the connected server, or -1 if none.
 * @property isPaired True if Wireless Debugging pairing has been completed.
 * @property hasAutoRestartPermission True if auto-restart is permitted.
 * @property statusDetail Human-readable status description for the UI.
 */
data class MaxEngineStatus(
    val state: MaxEngineState = MaxEngineState.DISCONNECTED,
    val uid: Int = -1,
    val isPaired: Boolean = false,
    val hasAutoRestartPermission: Boolean = false,
    val statusDetail: String = "Not started",
)
