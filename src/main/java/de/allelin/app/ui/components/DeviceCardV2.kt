/*
 * Renders one audio device as a card and turns gestures into caller callbacks. The card shows an
 * icon, the device name, badges, a volume control and an optional apps row. A tap goes straight to
 * onClick. A long press only sets the local menuOpen flag, and the menu drawn below then reports
 * the chosen entry through onLongClick as a fixed index. Volume and mute changes are forwarded but
 * not stored here, so the card shows whatever device values the caller passes on the next
 * recomposition.
 */
package de.allelin.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.model.DeviceItem
import de.allelin.app.ui.theme.Radius
import de.allelin.app.ui.theme.Spacing

/**
 * onLongClick is not called by the long press itself; it receives the index of the chosen menu
 * entry, where 0, 1, 2 and 3 follow the order the entries are declared. With appCount at its
 * default of 0, the apps badge, the apps row and menu entry 1 are all hidden.
 */
@Composable
fun DeviceCardV2(
    device: DeviceItem,
    isInput: Boolean,
    enabled: Boolean,
    appCount: Int = 0,
    highlighted: Boolean = false,
    onClick: () -> Unit,
    onLongClick: (menuIndex: Int) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    onAppsClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Remembered per card instance, so each card keeps its own menu state across recompositions.
    var menuOpen by remember { mutableStateOf(false) }
    // The border is added only when highlighted and uses the same corner radius as the shape, so
    // it follows the card's outline.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (highlighted) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(Radius.card)) else Modifier),
        shape = RoundedCornerShape(Radius.card),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // With indication set to null, neither a tap nor a long press shows a ripple; the
        // remembered interaction source stays stable across recompositions.
        Column(
            modifier = Modifier
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                    onLongClick = { menuOpen = true },
                )
                .padding(Spacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input devices always show the microphone, whatever muted says; only outputs
                // switch between the muted and unmuted speaker icons.
                val icon = if (isInput) Icons.Outlined.Mic else if (device.muted) Icons.Outlined.VolumeOff else Icons.Outlined.VolumeUp
                Icon(
                    icon,
                    contentDescription = stringResource(if (isInput) R.string.input else R.string.output),
                    tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(Spacing.sm))
                // weight(1f) gives the name whatever width the icon and badges leave, so a long
                // name is cut off with an ellipsis and does not push the badges out.
                Text(
                    device.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Badges appear in a fixed order: standard, then mute, then the app count. Only
                // the first two add a trailing spacer.
                if (device.isDefault) {
                    DeviceBadge(stringResource(R.string.badge_standard))
                    Spacer(Modifier.width(Spacing.xs))
                }
                if (device.muted) {
                    DeviceBadge(stringResource(R.string.qa_mute))
                    Spacer(Modifier.width(Spacing.xs))
                }
                // A count of zero or less shows no badge.
                if (appCount > 0) {
                    DeviceBadge(stringResource(R.string.mixer_apps_count, appCount))
                }
            }
            Spacer(Modifier.height(Spacing.md))
            // The mute click works out the new value from device.muted at composition time, so
            // muted=true sends false. The card never flips the flag itself, so if the caller does
            // not update device, repeated clicks send the same value.
            VolumeControl(
                value = device.volume,
                onValueChange = onVolumeChange,
                enabled = enabled,
                showMuteButton = true,
                muted = device.muted,
                onMuteClick = { onMuteChange(!device.muted) },
            )
            // Both conditions are needed: with apps but no onAppsClick, the badge still shows but
            // this row does not.
            if (appCount > 0 && onAppsClick != null) {
                Spacer(Modifier.height(Spacing.sm))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(Radius.chip))
                        .clickable(onClick = onAppsClick),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.devices_apps_count, appCount),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(Icons.Outlined.SwapVert, contentDescription = stringResource(R.string.devices_menu_show_apps), tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
    if (menuOpen) {
        Box(Modifier.fillMaxSize()) {
            // Transparent full-size layer that closes the menu when tapped outside of it
            Surface(onClick = { menuOpen = false }, modifier = Modifier.fillMaxSize(), color = Color.Transparent) {}
            // expanded is always true because the enclosing if controls visibility. Dismissing,
            // tapping the transparent layer and choosing an item all set menuOpen to false, which
            // removes the whole Box.
            DropdownMenu(expanded = true, onDismissRequest = { menuOpen = false }, modifier = Modifier.align(Alignment.TopEnd)) {
                // Each item closes the menu before it reports its index, so the menu is already
                // gone when the caller reacts.
                DeviceMenuItem(Icons.Outlined.VolumeUp, stringResource(R.string.devices_menu_set_default)) { menuOpen = false; onLongClick(0) }
                // Index 1 is offered only when appCount > 0. The other indices stay fixed, so with
                // no apps the menu can emit only 0, 2 or 3.
                if (appCount > 0) DeviceMenuItem(Icons.Outlined.SwapVert, stringResource(R.string.devices_menu_show_apps)) { menuOpen = false; onLongClick(1) }
                DeviceMenuItem(Icons.Outlined.Info, stringResource(R.string.devices_menu_details)) { menuOpen = false; onLongClick(2) }
                DeviceMenuItem(Icons.Outlined.Edit, stringResource(R.string.devices_menu_rename)) { menuOpen = false; onLongClick(3) }
            }
        }
    }
}

/**
 * Small rounded label in primaryContainer colours, used for the header badges.
 */
@Composable
private fun DeviceBadge(label: String) {
    Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(label, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/**
 * Full-width 48dp clickable row. The icon has no content description because the label text next
 * to it already names the action.
 */
@Composable
private fun DeviceMenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(48.dp).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(Spacing.sm))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
