package de.allelin.app.model

/**
 * Identification returned by the PC server: its name and version.
 */
data class ServerInfo(
    val name: String? = null,
    val version: String? = null,
)
