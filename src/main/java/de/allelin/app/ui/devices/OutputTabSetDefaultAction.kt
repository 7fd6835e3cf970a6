/*
 * No-argument callback that hands the captured device item itself to onSetDefault.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

internal class OutputTabSetDefaultAction(
    private val onSetDefault: (DeviceItem) -> Unit,
    private val device: DeviceItem,
) : () -> Unit {
    override fun invoke() {
        onSetDefault(device)
    }
}
