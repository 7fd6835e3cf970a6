package de.allelin.app.ui.devices

import androidx.compose.runtime.Composable
import de.allelin.app.model.DeviceItem
import de.allelin.app.model.MixerItem

// PLACEHOLDER: replaced by the real implementation.
@Composable
internal fun DeviceListItem(
    item: DeviceItem,
    mixers: List<MixerItem>,
    connected: Boolean,
    onClick: (DeviceItem) -> Unit,
    onLongClick: (DeviceItem, Int) -> Unit,
    onVolume: (String, Float) -> Unit,
    onMute: (String, Boolean) -> Unit,
    onFilter: (String) -> Unit,
) {}
