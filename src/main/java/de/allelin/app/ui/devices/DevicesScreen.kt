/*
 * Shows audio devices in two tabs, outputs and microphones, built from the audio view model's
 * state, with user-chosen display names laid over each device before it is drawn. A tap makes a
 * device the default. Long-press actions go through handleLongClick, which either calls the view
 * model directly or sets local state that opens the details or rename dialog below the lists.
 * Display names are read once into a local map. A confirmed rename both saves through DeviceNames
 * and patches that map, so the lists update without reading the names again.
 */
package de.allelin.app.ui.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.model.DeviceItem
import de.allelin.app.model.MixerItem
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.components.EmptyState
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.DeviceNames

/**
 * Geraete-Screen — Ausgabegeraete und Mikrofone mit allen Audio-Operationen.
 */
@Composable
fun DevicesScreen(
    connVM: ConnectionViewModel,
    audioVM: AudioViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on every new audio or connection state, so the lists
    // and dialogs always reflect the latest emission.
    val audioState by audioVM.state.collectAsState()
    val connState by connVM.connectionState.collectAsState()
    // Only the Connected state counts as connected; every other connection state passes false down
    // to each row.
    val connected = connState is ConnectionState.Connected

    // The tab index uses rememberSaveable, so it survives configuration changes: 0 is outputs and
    // 1 is inputs. The open details dialog uses plain remember and is lost on recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var details by remember { mutableStateOf<DeviceItem?>(null) }

    // Anzeigenamen aus DeviceNames; die Listen werden mit umbenannten
    // DeviceItems gerendert.
    val ctx = LocalContext.current
    // This map is loaded without a remember key, so DeviceNames changes made elsewhere are not
    // picked up while the screen stays composed; only the rename dialog's confirm button replaces
    // it.
    var displayNames by remember { mutableStateOf(DeviceNames.loadAll(ctx)) }
    // Rename-Dialog State
    var renameTarget by remember { mutableStateOf<DeviceItem?>(null) }

    Column(modifier = modifier.fillMaxSize()) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The itemShape index and count must match the number of segments in this row, or the
            // rounded ends land on the wrong buttons.
            SegmentedButton(
                selected = tab == 0,
                onClick = { tab = 0 },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                label = { Text(stringResource(R.string.devices_segment_output)) },
            )
            SegmentedButton(
                selected = tab == 1,
                onClick = { tab = 1 },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                label = { Text(stringResource(R.string.devices_segment_input)) },
            )
        }

        // Only 0 and 1 render a list; any other tab value leaves the area below the segment row
        // empty.
        when (tab) {
            // Each recomposition copies every device with its display name while keeping its id.
            // Rows, LazyColumn keys and the dialogs therefore see the renamed item, and view model
            // calls still use the real id.
            0 -> OutputTab(
                list = audioState.outputDevices.devices.map { dev ->
                    dev.copy(name = DeviceNames.display(displayNames, dev))
                },
                mixers = audioState.mixers,
                connected = connected,
                onSelect = { audioVM.setDefaultOutput(it.id) },
                onLongClick = { item, action ->
                    handleLongClick(item, action, false, audioVM, connVM,
                        setDetails = { details = it },
                        setRename = { renameTarget = it },
                    )
                },
                onVolume = { id, v -> audioVM.setDeviceVolume(id, v) },
                onMute = { id, m -> audioVM.setDeviceMuted(id, m) },
                onFilter = { id -> audioVM.setPendingDeviceFilter(id) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
            // This mirrors the output branch, but passes isInput true so that long-press action 0
            // sets the default input instead of the default output.
            1 -> InputTab(
                list = audioState.inputDevices.devices.map { dev ->
                    dev.copy(name = DeviceNames.display(displayNames, dev))
                },
                mixers = audioState.mixers,
                connected = connected,
                onSelect = { audioVM.setDefaultInput(it.id) },
                onLongClick = { item, action ->
                    handleLongClick(item, action, true, audioVM, connVM,
                        setDetails = { details = it },
                        setRename = { renameTarget = it },
                    )
                },
                onVolume = { id, v -> audioVM.setDeviceVolume(id, v) },
                onMute = { id, m -> audioVM.setDeviceMuted(id, m) },
                onFilter = { id -> audioVM.setPendingDeviceFilter(id) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }
    }

    // Details-Dialog
    details?.let { item ->
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = {
                TextButton(onClick = { details = null }) {
                    // The confirm button is the details dialog's only button and simply closes it.
                    Text(stringResource(R.string.cancel))
                }
            },
            icon = null,
            title = { Text(stringResource(R.string.devices_details_title)) },
            text = {
                Column {
                    Text(
                        stringResource(R.string.devices_details_name) + " " + item.name,
                    )
                    Text(
                        stringResource(R.string.devices_details_id) + " " + item.id,
                    )
                    // Volume is shown as a fraction scaled by 100 and truncated, not rounded:
                    // 0.456 becomes 45.6, then 45%.
                    Text(
                        stringResource(R.string.devices_details_volume) + " " +
                            "${(item.volume * 100).toInt()}%",
                    )
                    Text(
                        stringResource(R.string.devices_details_muted) + " " +
                            stringResource(if (item.muted) R.string.yes else R.string.no),
                    )
                }
            },
        )
    }

    // Rename-Dialog
    renameTarget?.let { item ->
        var input by remember(item.id) {
            // Keying remember on the device id re-seeds the field with the current display name
            // whenever rename opens for a different device, instead of keeping the previous
            // device's typed text.
            mutableStateOf(DeviceNames.display(displayNames, item))
        }
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    DeviceNames.save(ctx, item.id, input)
                    displayNames = if (input.trim().isEmpty()) {
                        // Input that is empty or only whitespace removes the device's entry from
                        // the local map. The untrimmed text is still what gets passed to
                        // DeviceNames.save.
                        displayNames - item.id
                    } else {
                        // The local map stores the trimmed text, so stray spaces never show in the
                        // lists even though save received them.
                        displayNames + (item.id to input.trim())
                    }
                    renameTarget = null
                }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.devices_rename_title)) },
            text = {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text(stringResource(R.string.devices_rename_hint)) },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Maps the integer long-press action codes from the rows onto operations: 0 set default, 1 pending
 * filter, 2 details, 3 rename. Any other code does nothing.
 */
private fun handleLongClick(
    device: DeviceItem,
    action: Int,
    isInput: Boolean,
    audioVM: AudioViewModel,
    @Suppress("UNUSED_PARAMETER") connVM: ConnectionViewModel,
    setDetails: (DeviceItem) -> Unit,
    setRename: (DeviceItem) -> Unit,
) {
    when (action) {
        // isInput decides which default is changed, because the same code 0 arrives from both
        // tabs.
        0 -> if (isInput) audioVM.setDefaultInput(device.id) else audioVM.setDefaultOutput(device.id)
        1 -> audioVM.setPendingDeviceFilter(device.id)
        // Details and rename only set screen state here; the dialogs themselves are composed by
        // DevicesScreen once that state is non-null.
        2 -> setDetails(device)
        3 -> setRename(device)
    }
}

/**
 * Output list: either an empty-state placeholder, or one row per device with all callbacks
 * forwarded unchanged, marked as not input.
 */
@Composable
private fun OutputTab(
    list: List<DeviceItem>,
    mixers: List<MixerItem>,
    connected: Boolean,
    onSelect: (DeviceItem) -> Unit,
    onLongClick: (DeviceItem, Int) -> Unit,
    onVolume: (String, Float) -> Unit,
    onMute: (String, Boolean) -> Unit,
    onFilter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty state takes the caller's modifier, including the weight, so it fills the same
    // space the list would have taken. The return skips the LazyColumn.
    if (list.isEmpty()) {
        EmptyState(
            icon = Icons.Outlined.VolumeUp,
            title = stringResource(R.string.no_output_devices_empty),
            secondaryCta = stringResource(R.string.devices_no_output_cta),
            modifier = modifier,
        )
        return
    }
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by device id, so ids must be unique within the list because LazyColumn
        // rejects duplicate keys. Stable keys keep each row's state attached to its device when
        // the order changes.
        items(list, key = { it.id }) { item ->
            DeviceListItem(
                item = item,
                isInput = false,
                mixers = mixers,
                connected = connected,
                onClick = { onSelect(it) },
                onLongClick = { device, action -> onLongClick(device, action) },
                onVolume = onVolume,
                onMute = onMute,
                onFilter = onFilter,
            )
        }
    }
}

/**
 * Input list: identical in structure to OutputTab, but with a microphone icon, input-specific
 * empty-state texts and isInput true for each row.
 */
@Composable
private fun InputTab(
    list: List<DeviceItem>,
    mixers: List<MixerItem>,
    connected: Boolean,
    onSelect: (DeviceItem) -> Unit,
    onLongClick: (DeviceItem, Int) -> Unit,
    onVolume: (String, Float) -> Unit,
    onMute: (String, Boolean) -> Unit,
    onFilter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // As in OutputTab, an empty list shows only the placeholder in the weighted space and returns
    // early.
    if (list.isEmpty()) {
        EmptyState(
            icon = Icons.Outlined.Mic,
            title = stringResource(R.string.no_input_devices_empty),
            secondaryCta = stringResource(R.string.devices_no_input_cta),
            modifier = modifier,
        )
        return
    }
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by device id, the same as the output list, so input ids must also be
        // unique.
        items(list, key = { it.id }) { item ->
            DeviceListItem(
                item = item,
                isInput = true,
                mixers = mixers,
                connected = connected,
                onClick = { onSelect(it) },
                onLongClick = { device, action -> onLongClick(device, action) },
                onVolume = onVolume,
                onMute = onMute,
                onFilter = onFilter,
            )
        }
    }
}
