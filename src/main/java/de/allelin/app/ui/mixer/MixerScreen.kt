/*
 * Shows the apps from AudioViewModel.state narrowed by a text query, a status filter and an
 * optional device filter, and sends every change to volume, mute or routing back through
 * AudioViewModel. Query and filters live in saveable state; the three dialogs (device filter,
 * device picker, details) are driven by remembered state, where setting picker or details to a
 * value opens its dialog and null closes it. Device ids turn into names through DeviceNames,
 * loaded once while the screen stays composed. Losing the connection disables the volume controls,
 * while the list, search and menus stay usable with whatever audioState holds.
 */
package de.allelin.app.ui.mixer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Equalizer
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.allelin.app.R
import de.allelin.app.model.MixerItem
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.components.EmptyState
import de.allelin.app.ui.components.VolumeControl
import de.allelin.app.ui.theme.Radius
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.DeviceNames

/** Status filters of the mixer; the device filter is kept apart and narrows any of them. */
private enum class MixerFilter { ALL, ACTIVE, MUTED }

/**
 * Mixer-Tab — Lautstaerke und Stummschaltung je App, Suche und Filter, Zuweisung einer App zu
 * einem Ausgabe- oder Eingabegeraet.
 *
 * @param deviceFilter Device id handed in from the Devices tab's "show apps"; the screen starts
 *                     filtered on it and consumes the pending filter.
 */
@Composable
fun MixerScreen(connVM: ConnectionViewModel, audioVM: AudioViewModel, deviceFilter: String?) {
    val audioState by audioVM.state.collectAsState()
    val connState by connVM.connectionState.collectAsState()
    // connected only goes to the rows' enabled flag; nothing else on this screen checks it.
    val connected = connState is ConnectionState.Connected

    // Devices are renamed on the Devices tab, which leaves composition while this tab shows, so
    // loading the names once per visit picks up every rename.
    val ctx = LocalContext.current
    val displayNames = remember { DeviceNames.loadAll(ctx) }
    // Outputs and inputs are merged for name lookup and for the device-filter dialog; if one id
    // were in both lists, find would return the output entry.
    val devices = audioState.outputDevices.devices + audioState.inputDevices.devices
    // When neither list holds the id, the raw id is shown instead of a name, so a routed id always
    // renders as something.
    fun deviceName(id: String): String =
        devices.find { it.id == id }?.let { DeviceNames.display(displayNames, it) } ?: id

    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(MixerFilter.ALL) }
    // rememberSaveable uses deviceFilter only as the first value; later values of the parameter
    // reach deviceId through the LaunchedEffect below.
    var deviceId by rememberSaveable { mutableStateOf(deviceFilter) }
    // The dialog flags use plain remember, so an open dialog is not restored after a configuration
    // change.
    var showDeviceFilter by remember { mutableStateOf(false) }
    // The app and whether its input (true) or output (false) is being routed.
    var picker by remember { mutableStateOf<Pair<MixerItem, Boolean>?>(null) }
    var details by remember { mutableStateOf<MixerItem?>(null) }

    // Consumed once taken, so a later visit to the tab starts unfiltered.
    LaunchedEffect(deviceFilter) {
        // Keyed on deviceFilter: a new id from the Devices tab overwrites any device filter chosen
        // here, while null changes nothing and leaves the current filter.
        if (deviceFilter != null) {
            deviceId = deviceFilter
            audioVM.consumePendingDeviceFilter()
        }
    }

    // The empty state depends only on the server's mixer list, not on the filters; filters that
    // hide every app lead to the clear-filter button further down instead.
    if (audioState.mixers.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                icon = Icons.Outlined.Equalizer,
                title = stringResource(R.string.no_active_apps),
                message = stringResource(R.string.no_active_apps_hint),
            )
            // refresh is the only action offered here, and the early return below skips the search
            // bar, chips and all three dialogs.
            TextButton(onClick = { audioVM.refresh() }) {
                Text(stringResource(R.string.mixer_empty_cta))
            }
        }
        return
    }

    // The query is trimmed, so whitespace alone counts as no query, while the field keeps exactly
    // what was typed.
    val q = query.trim()
    // All three conditions must pass: query "ab", filter MUTED and a device id keep only muted
    // apps whose name contains "ab" in any case and that are routed to that device for output or
    // input. An app following the system default has both routed ids null, so it never matches a
    // device filter, even one on the default device.
    val shown = audioState.mixers.filter { m ->
        (q.isEmpty() || m.name.contains(q, ignoreCase = true)) &&
            when (filter) {
                MixerFilter.ALL -> true
                MixerFilter.ACTIVE -> m.active
                MixerFilter.MUTED -> m.muted
            } &&
            (deviceId == null || m.routedOutputDeviceId == deviceId || m.routedInputDeviceId == deviceId)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            placeholder = { Text(stringResource(R.string.mixer_search_hint)) },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = if (query.isEmpty()) null else {
                {
                    // Clearing resets only the query; the status and device filters stay as they
                    // are.
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.clear_search))
                    }
                }
            },
            singleLine = true,
        )
        // horizontalScroll lets the four chips run past the screen edge on narrow screens instead
        // of wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            FilterChip(
                selected = filter == MixerFilter.ALL,
                onClick = { filter = MixerFilter.ALL },
                label = { Text(stringResource(R.string.filter_all)) },
            )
            FilterChip(
                selected = filter == MixerFilter.ACTIVE,
                onClick = { filter = MixerFilter.ACTIVE },
                label = { Text(stringResource(R.string.filter_active)) },
            )
            FilterChip(
                selected = filter == MixerFilter.MUTED,
                onClick = { filter = MixerFilter.MUTED },
                label = { Text(stringResource(R.string.filter_muted)) },
            )
            // Tapping the selected device chip drops the device filter; unselected, it asks
            // for the device.
            FilterChip(
                selected = deviceId != null,
                onClick = { if (deviceId == null) showDeviceFilter = true else deviceId = null },
                label = {
                    Text(
                        deviceId?.let { stringResource(R.string.filter_on_device_short, deviceName(it)) }
                            ?: stringResource(R.string.device_filter_title),
                    )
                },
            )
        }
        // The longer line names the filtering device in full, while the chip above uses the short
        // form; both resolve the id through deviceName.
        deviceId?.let {
            Text(
                stringResource(R.string.filter_on_device, deviceName(it)),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs),
            )
        }

        // Reached only when apps exist but the filters hide all of them; the button resets query,
        // status and device filter in one tap.
        if (shown.isEmpty()) {
            // weight(1f) gives the box the space left under the chips, so the button sits centred
            // in it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                OutlinedButton(onClick = {
                    query = ""
                    filter = MixerFilter.ALL
                    deviceId = null
                }) {
                    Text(stringResource(R.string.clear_filter))
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Keying by app id keeps each row's remembered menu state with its app when
                // filtering removes rows above it. The routing calls pass m.id.toInt(), so they
                // rely on the id being a number; a routing reset clears each direction separately
                // and only where one is set, "render" for output and "capture" for input.
                items(shown, key = { it.id }) { m ->
                    MixerRow(
                        item = m,
                        enabled = connected,
                        deviceName = ::deviceName,
                        onVolume = { audioVM.setMixerVolume(m.id, it) },
                        onVolumeFinished = { audioVM.setMixerVolumeFinished(m.id) },
                        onMute = { audioVM.setMixerMuted(m.id, !m.muted) },
                        onPick = { isInput -> picker = m to isInput },
                        onResetRouting = {
                            if (m.routedOutputDeviceId != null) audioVM.clearAppDevice(m.id.toInt(), "render")
                            if (m.routedInputDeviceId != null) audioVM.clearAppDevice(m.id.toInt(), "capture")
                        },
                        onDetails = { details = m },
                    )
                }
            }
        }
    }

    // The search text is remembered inside this if, so it starts empty each time the dialog opens.
    if (showDeviceFilter) {
        var search by remember { mutableStateOf("") }
        // There is no confirm step: tapping a device sets the filter and closes the dialog, and
        // the only button cancels.
        AlertDialog(
            onDismissRequest = { showDeviceFilter = false },
            confirmButton = {
                TextButton(onClick = { showDeviceFilter = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.device_filter_title)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        placeholder = { Text(stringResource(R.string.device_search_hint)) },
                        singleLine = true,
                    )
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // Matching runs on the display name, which DeviceNames may replace with a
                        // user-set name, so the search matches what the list shows; a blank search
                        // matches every device.
                        devices
                            .filter { DeviceNames.display(displayNames, it).contains(search.trim(), ignoreCase = true) }
                            .forEach { dev ->
                                Text(
                                    DeviceNames.display(displayNames, dev),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Picking a device replaces any earlier device filter
                                            // and leaves the query and status filter untouched.
                                            deviceId = dev.id
                                            showDeviceFilter = false
                                        }
                                        .padding(vertical = Spacing.sm),
                                )
                            }
                    }
                }
            },
        )
    }

    // picker holds the app and the direction; flow turns the direction into the "capture" or
    // "render" string the view-model calls take, and routed and list take the same side.
    picker?.let { (m, isInput) ->
        val flow = if (isInput) "capture" else "render"
        val routed = if (isInput) m.routedInputDeviceId else m.routedOutputDeviceId
        val list = if (isInput) audioState.inputDevices.devices else audioState.outputDevices.devices
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = {
                TextButton(onClick = { picker = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(stringResource(if (isInput) R.string.picker_title_input else R.string.picker_title_output))
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        stringResource(if (isInput) R.string.pick_input_device else R.string.pick_output_device),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // An app without routing follows the system default, so that entry is the
                    // selected one then.
                    PickerRow(stringResource(R.string.reset_to_system_default), selected = routed == null) {
                        // The picker closes right after the call, and the row's routing line
                        // changes only when audioState brings the new routed ids.
                        audioVM.clearAppDevice(m.id.toInt(), flow)
                        picker = null
                    }
                    // The system default device gets a suffix, but choosing it still routes the
                    // app to that device by id, which differs from the reset entry above that
                    // makes the app follow whatever the default is.
                    list.forEach { dev ->
                        val suffix = if (dev.isDefault) stringResource(R.string.device_standard_suffix) else ""
                        // selected compares against the routed id from the snapshot taken when the
                        // picker opened.
                        PickerRow(DeviceNames.display(displayNames, dev) + suffix, selected = routed == dev.id) {
                            audioVM.setAppDevice(m.id.toInt(), dev.id, flow)
                            picker = null
                        }
                    }
                }
            },
        )
    }

    // details holds the MixerItem captured when the menu item was tapped, so the dialog shows
    // those values and does not follow later volume or mute changes.
    details?.let { m ->
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = {
                TextButton(onClick = { details = null }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.mixer_details)) },
            text = {
                Column {
                    Text(stringResource(R.string.devices_details_name) + " " + m.name)
                    Text(stringResource(R.string.devices_details_id) + " " + m.id)
                    // The 0..1 volume is shown as a truncated percentage: 0.456 gives 45%.
                    Text(stringResource(R.string.devices_details_volume) + " " + "${(m.volume * 100).toInt()}%")
                    Text(
                        stringResource(R.string.devices_details_muted) + " " +
                            stringResource(if (m.muted) R.string.yes else R.string.no),
                    )
                    // The filter chip's string serves as the label here, so ": " is added after it
                    // rather than the single space the other rows use.
                    Text(
                        stringResource(R.string.filter_active) + ": " +
                            stringResource(if (m.active) R.string.yes else R.string.no),
                    )
                    // Routing lines appear only for directions that are routed, so an app
                    // following the system default ends the dialog at the active row.
                    RoutedDevices(m, ::deviceName)
                }
            },
        )
    }
}

/**
 * One app: its volume and mute, the devices it is routed to, and its menu, opened by tapping the
 * row.
 */
@Composable
private fun MixerRow(
    item: MixerItem,
    enabled: Boolean,
    deviceName: (String) -> String,
    onVolume: (Float) -> Unit,
    onVolumeFinished: () -> Unit,
    onMute: () -> Unit,
    onPick: (isInput: Boolean) -> Unit,
    onResetRouting: () -> Unit,
    onDetails: () -> Unit,
) {
    // Each row keeps its own menu flag; a tap on the column outside the volume controls opens the
    // menu.
    var menuOpen by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Radius.card),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .clickable { menuOpen = true }
                .padding(Spacing.md),
        ) {
            VolumeControl(
                value = item.volume,
                onValueChange = onVolume,
                onValueChangeFinished = onVolumeFinished,
                enabled = enabled,
                label = item.name,
                showMuteButton = true,
                muted = item.muted,
                onMuteClick = onMute,
            )
            RoutedDevices(item, deviceName)
        }
        // Every item closes the menu before calling out, so a dialog opened by the callback never
        // shows with the menu still expanded.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_pick_output)) },
                onClick = { menuOpen = false; onPick(false) },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_pick_input)) },
                onClick = { menuOpen = false; onPick(true) },
            )
            // The reset entry appears only when at least one direction is routed, which matches
            // the caller's reset clearing only routed directions.
            if (item.routedOutputDeviceId != null || item.routedInputDeviceId != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.menu_reset_routing)) },
                    onClick = { menuOpen = false; onResetRouting() },
                )
            }
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_details)) },
                onClick = { menuOpen = false; onDetails() },
            )
        }
    }
}

/** The devices an app is routed to; an app that follows the system default shows none. */
@Composable
private fun RoutedDevices(item: MixerItem, deviceName: (String) -> String) {
    // Each routed direction gets its own line, with the name from the caller's deviceName, which
    // falls back to the raw id.
    item.routedOutputDeviceId?.let {
        Text(
            stringResource(R.string.output) + ": " + deviceName(it),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    item.routedInputDeviceId?.let {
        Text(
            stringResource(R.string.input) + ": " + deviceName(it),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A radio row for the picker dialog: the Row takes the click and the RadioButton, with onClick =
 * null, only shows the state. Unlike ChoiceRow it sets no minimum height and no selectable
 * semantics.
 */
@Composable
private fun PickerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = Spacing.sm))
    }
}
