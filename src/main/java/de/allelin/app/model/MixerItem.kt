package de.allelin.app.model

/**
 * One app in the PC's volume mixer. [id] is the process id as text; [active] tells whether the app
 * is playing audio now. The routed device ids are null while the app follows the system default.
 */
data class MixerItem(
    val id: String = "",
    val name: String = "",
    val volume: Float = 0f,
    val muted: Boolean = false,
    val active: Boolean = false,
    val routedOutputDeviceId: String? = null,
    val routedInputDeviceId: String? = null,
)
