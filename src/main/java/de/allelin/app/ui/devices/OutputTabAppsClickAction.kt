/*
 * Zero-argument callback that passes the captured device's id, not the whole item, to onAppsClick.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

internal class OutputTabAppsClickAction(
    private val onAppsClick: (String) -> Unit,
    private val device: DeviceItem,
) : () -> Unit {
    override fun invoke() {
        onAppsClick(device.id)
    }
}
