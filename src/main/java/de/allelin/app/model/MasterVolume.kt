package de.allelin.app.model

/**
 * The PC's master volume as reported by the server: [value] in 0..1, and the mute flag.
 */
data class MasterVolume(
    val value: Float = 0f,
    val muted: Boolean = false,
)
