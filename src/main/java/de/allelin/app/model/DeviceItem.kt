package de.allelin.app.model

/**
 * An audio output or input device of the PC; [volume] is in 0..1.
 */
data class DeviceItem(
    val id: String = "",
    val name: String = "",
    val volume: Float = 0f,
    val muted: Boolean = false,
    val isDefault: Boolean = false,
)
