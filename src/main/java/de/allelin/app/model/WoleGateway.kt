package de.allelin.app.model

/**
 * WoleGateway connection settings (server-independent).
 *
 * The wake token is a shared secret and is persisted encrypted
 * (see [de.allelin.app.net.PairingManager.saveWole][de.allelin.app.net.PairingManager]).
 */
data class WoleGateway(
    val host: String,
    val port: Int = 8766,
    val token: String,
)
