/*
 * Key function that ignores the given device item and always returns null.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

private object OutputTabItemsKeyNull : (DeviceItem) -> Any? {
    override fun invoke(item: DeviceItem): Any? {
        return null
    }
}
