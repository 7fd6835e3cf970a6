package de.allelin.app.model

/**
 * A PC server address. [key] is its host:port identity; [wsUrl] builds the WebSocket URL,
 * wrapping bare IPv6 hosts in brackets.
 */
data class ServerEntry(val host: String, val port: Int) {
    val key: String get() = "$host:$port"
    fun wsUrl(): String {
        // A colon marks a bare IPv6 host; brackets keep the port separate, so ::1 becomes [::1].
        val h = host.trim().let { if (it.startsWith("[") && it.endsWith("]")) it else if (it.contains(':')) "[$it]" else it }
        return "ws://$h:$port/ws"
    }
}
