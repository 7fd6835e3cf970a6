package de.allelin.app.ui.devices

import androidx.compose.runtime.Composable
import de.allelin.app.model.DeviceItem
import de.allelin.app.model.MixerItem
import de.allelin.app.ui.components.DeviceCardV2

/**
 * One row of the Devices tab: a [DeviceCardV2] for [item], enabled only while connected, with the
 * number of apps routed to the device and every card callback bound to this device.
 */
@Composable
internal fun DeviceListItem(
    item: DeviceItem,
    isInput: Boolean,
    mixers: List<MixerItem>,
    connected: Boolean,
    onClick: (DeviceItem) -> Unit,
    onLongClick: (DeviceItem, Int) -> Unit,
    onVolume: (String, Float) -> Unit,
    onMute: (String, Boolean) -> Unit,
    onFilter: (String) -> Unit,
) {
    // An app routes its output and its input separately, so only the routing of this list's
    // direction counts; apps that follow the system default are not counted.
    val appCount = mixers.count {
        (if (isInput) it.routedInputDeviceId else it.routedOutputDeviceId) == item.id
    }
    DeviceCardV2(
        device = item,
        isInput = isInput,
        enabled = connected,
        appCount = appCount,
        onClick = OutputTabSetDefaultAction(onClick, item),
        onLongClick = OutputTabLongClickAction(onLongClick, item),
        onVolumeChange = OutputTabVolumeChangeAction(onVolume, item),
        onMuteChange = OutputTabMuteChangeAction(onMute, item),
        onAppsClick = OutputTabAppsClickAction(onFilter, item),
    )
}
