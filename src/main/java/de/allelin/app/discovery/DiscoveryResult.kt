package de.allelin.app.discovery

/**
 * One discovered server: display name, host address and port.
 */
data class DiscoveryResult(val name: String, val host: String, val port: Int)
