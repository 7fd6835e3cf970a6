/*
 * Turns a per-item key function into a per-index one by passing items[index] to it.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

private class OutputTabItemsKey(
    private val key: (DeviceItem) -> Any?,
    private val items: List<DeviceItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
