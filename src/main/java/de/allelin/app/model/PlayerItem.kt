package de.allelin.app.model

/**
 * A controllable media player as reported by the server. Absent fields keep their defaults;
 * [positionMs] and [durationMs] are milliseconds.
 */
data class PlayerItem(
    val id: String = "",
    val name: String = "",
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val artUri: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val state: String = "stopped",
    val positionSource: String? = null,
    val seekBroken: Boolean? = null,
    val stale: Boolean? = null,
)
