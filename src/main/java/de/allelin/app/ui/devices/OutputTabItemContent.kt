/*
 * Renders one output-device card for a lazy list. The list calls the instance with an item index,
 * and the code looks up that device, counts the mixer entries routed to it, and binds the
 * per-device callbacks into lambdas for the card.
 */
package de.allelin.app.ui.devices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.allelin.app.model.DeviceItem
import de.allelin.app.model.MixerItem
import de.allelin.app.ui.components.DeviceCardV2

class OutputTabItemContent(
    private val items: List<DeviceItem>,
    private val mixers: List<MixerItem>,
    private val enabled: Boolean,
    private val onSetDefault: (DeviceItem) -> Unit,
    private val onLongClick: (DeviceItem, Int) -> Unit,
    private val onVolumeChange: (DeviceItem, Float) -> Unit,
    private val onMuteChange: (DeviceItem, Boolean) -> Unit,
    private val onAppsClick: (DeviceItem) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list access throws.
        val item = items[index]
        // Number of apps currently routed to this output device
        val appCount = mixers.count { it.routedOutputDeviceId == item.id }
        // Each wrapper is remembered, keyed on its callback and the device, so the card keeps the
        // same lambda across recompositions until one of those keys changes. onLongClick forwards
        // the menu index chosen on the card.
        DeviceCardV2(
            device = item,
            isInput = false,
            enabled = enabled,
            appCount = appCount,
            onClick = remember(onSetDefault, item) { { onSetDefault(item) } },
            onLongClick = remember(onLongClick, item) { { menuIndex: Int -> onLongClick(item, menuIndex) } },
            onVolumeChange = remember(onVolumeChange, item) { { volume: Float -> onVolumeChange(item, volume) } },
            onMuteChange = remember(onMuteChange, item) { { muted: Boolean -> onMuteChange(item, muted) } },
            onAppsClick = remember(onAppsClick, item) { { onAppsClick(item) } },
        )
    }
}
