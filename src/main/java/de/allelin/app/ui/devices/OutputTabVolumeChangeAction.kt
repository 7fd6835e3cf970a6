/*
 * Binds a device to a volume handler, forwarding the device id together with the given volume
 * unchanged.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

internal class OutputTabVolumeChangeAction(
    private val onVolumeChange: (String, Float) -> Unit,
    private val device: DeviceItem,
) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        onVolumeChange(device.id, volume)
    }
}
