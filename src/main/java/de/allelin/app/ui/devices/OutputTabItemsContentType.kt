/*
 * Adapts an item-based content-type function to an index-based one by looking up items[index]
 * first.
 */
package de.allelin.app.ui.devices

import de.allelin.app.model.DeviceItem

private class OutputTabItemsContentType(
    private val contentType: (DeviceItem) -> Any?,
    private val items: List<DeviceItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
