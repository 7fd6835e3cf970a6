/*
 * Renders one lazy-list row for an input device: from the index it fetches that device, counts the
 * mixers routed to it and draws a DeviceCardV2 with volume shown, binding the device or its id
 * into each card callback.
 */
package de.allelin.app.ui.devices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.allelin.app.model.DeviceItem
import de.allelin.app.model.MixerItem
import de.allelin.app.ui.components.DeviceCardV2

private class InputTabItemContent(
    private val items: List<DeviceItem>,
    private val mixers: List<MixerItem>,
    private val enabled: Boolean,
    private val onSetDefault: (DeviceItem) -> Unit,
    private val onLongClick: (DeviceItem, Int) -> Unit,
    private val onVolumeChange: (String, Float) -> Unit,
    private val onMuteChange: (String, Boolean) -> Unit,
    private val onAppsClick: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // A mixer counts when its routedInputDeviceId equals this device's id, so two such mixers
        // give 2, and an empty list or no match gives 0.
        val routedMixers = mixers.count { it.routedInputDeviceId == device.id }
        DeviceCardV2(
            device = device,
            showVolume = true,
            enabled = enabled,
            routedMixers = routedMixers,
            isInput = true,
            onSetDefault = { onSetDefault(device) },
            onLongClick = { pressOffset -> onLongClick(device, pressOffset) },
            onVolumeChange = { volume -> onVolumeChange(device.id, volume) },
            onMuteChange = { muted -> onMuteChange(device.id, muted) },
            onAppsClick = { onAppsClick(device.id) },
        )
    }
}
