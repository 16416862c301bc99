/*
 * Models the Max Mode connection as five sealed cases, so a when expression over a state can cover
 * every case without an else branch.
 */
package com.cyrizo.app.core.max

/** The current state of the Max Mode connection. */
sealed class MaxConnectionState {
    data object Disconnected : MaxConnectionState()
    data object Connecting : MaxConnectionState()
    data class PausedOffline(val reason: String) : MaxConnectionState()
    /**
     * Only this state names a backend, so other states carry no backend at all.
     */
    data class Connected(val backend: MaxBackendType, val uid: Int) : MaxConnectionState()
    data class PairingRequired(val stepHint: String) : MaxConnectionState()
}
