/*
 * Binds a device to a long-click handler, so callers supply only the press offset, forwarded
 * unchanged.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

internal class OutputTabLongClickAction(
    private val onLongClick: (DeviceItem, Int) -> Unit,
    private val device: DeviceItem,
) : (Int) -> Unit {
    override fun invoke(pressOffset: Int) {
        onLongClick(device, pressOffset)
    }
}
