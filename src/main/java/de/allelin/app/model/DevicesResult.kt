package de.allelin.app.model

/**
 * A device list as the server sends it, with the id of the current default device.
 */
data class DevicesResult(
    val devices: List<DeviceItem> = emptyList(),
    val defaultId: String? = null,
)
