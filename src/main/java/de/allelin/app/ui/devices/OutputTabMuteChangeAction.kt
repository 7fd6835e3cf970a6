/*
 * Binds a device to a mute handler: each call passes the device id plus the new muted flag.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

internal class OutputTabMuteChangeAction(
    private val onMuteChange: (String, Boolean) -> Unit,
    private val device: DeviceItem,
) : (Boolean) -> Unit {
    override fun invoke(muted: Boolean) {
        onMuteChange(device.id, muted)
    }
}
