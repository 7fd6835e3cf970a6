/*
 * Models connection progress as a closed set of states that a when expression can match
 * exhaustively.
 */
package de.allelin.app.state

import de.allelin.app.model.ServerEntry
import de.allelin.app.model.ServerInfo

sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data class PairingNeeded(val server: ServerEntry) : ConnectionState()
    /**
     * serverInfo may be null even when connected.
     */
    data class Connected(
        val server: ServerEntry,
        val serverInfo: ServerInfo?
    ) : ConnectionState()
}
