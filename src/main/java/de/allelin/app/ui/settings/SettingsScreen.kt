/*
 * Builds the settings tab as one scrolling column of titled sections, each drawn through the
 * private Section helper with a divider and a primary-coloured heading. Connection state,
 * discovery method, theme mode and dynamic colour come in as collected flows, so those rows follow
 * the view models. The WoleGateway part instead works on local Compose state: the stored gateway
 * is copied into editable host, port and token fields, and writes go back through connVM.pairing.
 * The gateway test runs in the screen's coroutine scope and shares a message state with the
 * section. Navigation to the server list and connection screens goes through the two callbacks.
 */
package de.allelin.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.discovery.DiscoveryMethod
import de.allelin.app.model.WoleGateway
import de.allelin.app.net.WoleClient
import de.allelin.app.ui.components.ChoiceRow
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.ui.theme.ThemeMode
import de.allelin.app.ui.theme.minTouchTarget
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * Shown as fixed strings in the About section through the app_version and protocol_version
 * resources.
 */
private const val APP_VERSION = "1.0"
private const val PROTOCOL_VERSION = "1"

/**
 * Settings tab: connection and server, discovery method, re-pairing, theme and dynamic colour,
 * the WoleGateway and the versions. Every choice takes effect at once; the view models and
 * PairingManager persist them.
 */
@Composable
fun SettingsScreen(
    connVM: ConnectionViewModel,
    settingsVM: SettingsViewModel,
    onServerListClick: () -> Unit,
    onConnectionClick: () -> Unit,
) {
    // Captured so click handlers can call getString; stringResource is composable and cannot be
    // used inside an onClick lambda.
    val ctx = LocalContext.current
    // Scope bound to this composition; a gateway test launched in it is cancelled when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Kept as the State holder, not delegated, so it can be handed to the status dot and read with
    // .value in the connection section.
    val connState = connVM.connectionState.collectAsState()
    val method by connVM.discovery.method.collectAsState()
    val themeMode by settingsVM.themeMode.collectAsState()
    // Also kept as a State holder, because it is passed on to the switch row below rather than
    // read here.
    val dynamicColor = settingsVM.dynamicColorEnabled.collectAsState()
    // Both remember calls are keyed on the State holders and the view model, not on the current
    // values.
    val statusDot = remember(connState) { ConnectionStatusDotContent(connState) }
    val dynamicColorSwitch = remember(settingsVM, dynamicColor) { DynamicColorSwitchRow(settingsVM, dynamicColor) }

    // getWole() is no flow, so this copy is refreshed by hand after save and remove.
    var storedWole by remember { mutableStateOf(connVM.pairing.getWole()) }
    // The fields start from the stored gateway. With none stored, the host is empty and the port
    // shows 8766.
    var woleHost by remember { mutableStateOf(storedWole?.host.orEmpty()) }
    var wolePort by remember { mutableStateOf((storedWole?.port ?: 8766).toString()) }
    // The token field always starts empty, even when a gateway is stored, so saving again needs
    // the token typed in.
    var woleToken by remember { mutableStateOf("") }
    // A plain MutableState rather than a delegate, so it can be handed to wakeWoleForTest as a
    // writable holder.
    val woleMessage = remember { mutableStateOf<String?>(null) }
    // One WoleClient kept for this composition and reused by every test press.
    val woleClient = remember { WoleClient() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Section(R.string.section_connection) {
            // The server comes from the view model, so it is also known while connecting.
            val server = connVM.currentServer()
            // serverInfo exists only in Connected. In any other state info is null, and the name
            // below falls back to the server's host.
            val info = (connState.value as? ConnectionState.Connected)?.serverInfo
            Row(verticalAlignment = Alignment.CenterVertically) {
                with(statusDot) { invoke() }
                Column(modifier = Modifier.padding(start = Spacing.sm)) {
                    Text(stringResource(R.string.current_server), style = MaterialTheme.typography.labelMedium)
                    Text(
                        if (server == null) {
                            stringResource(R.string.no_server_connected)
                        } else {
                            // Uses the name the server reported, else its host, followed by the
                            // server key.
                            stringResource(R.string.current_server_named, info?.name ?: server.host, server.key)
                        },
                    )
                    // This second line appears only while connected. A missing version is printed
                    // as an empty string.
                    if (server != null && info != null) {
                        Text(
                            stringResource(R.string.connected_with_name, info.name ?: server.host, info.version.orEmpty()),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                OutlinedButton(onClick = { connVM.disconnect() }) { Text(stringResource(R.string.disconnect)) }
                OutlinedButton(onClick = { connVM.reconnect() }) { Text(stringResource(R.string.reconnect)) }
            }
        }

        Section(R.string.section_server) {
            OutlinedButton(onClick = onServerListClick, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.manage_servers))
            }
            OutlinedButton(onClick = onConnectionClick, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.connection_title))
            }
        }

        Section(R.string.section_discovery) {
            // Each chip is selected when it matches the collected method. setMethod changes that
            // flow, and the next recomposition moves the selection.
            ChoiceRow(R.string.mdns, R.string.mdns_hint, method == DiscoveryMethod.MDNS) {
                connVM.discovery.setMethod(DiscoveryMethod.MDNS)
            }
            ChoiceRow(R.string.udp_broadcast, R.string.udp_hint, method == DiscoveryMethod.BROADCAST) {
                connVM.discovery.setMethod(DiscoveryMethod.BROADCAST)
            }
        }

        Section(R.string.section_pairing) {
            // Forgetting the token reconnects into PairingNeeded, and MainScreen then opens pairing.
            OutlinedButton(onClick = { connVM.deleteToken() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.repair_label))
            }
            Hint(R.string.repair_hint)
        }

        Section(R.string.section_design) {
            // Each row is selected when it matches themeMode. Picking one calls setThemeMode, and
            // the collected flow then moves the selection.
            ChoiceRow(R.string.theme_system, null, themeMode == ThemeMode.SYSTEM) { settingsVM.setThemeMode(ThemeMode.SYSTEM) }
            ChoiceRow(R.string.theme_light, null, themeMode == ThemeMode.LIGHT) { settingsVM.setThemeMode(ThemeMode.LIGHT) }
            ChoiceRow(R.string.theme_dark, null, themeMode == ThemeMode.DARK) { settingsVM.setThemeMode(ThemeMode.DARK) }
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.dynamic_color), modifier = Modifier.weight(1f))
                // Runs the remembered DynamicColorSwitchRow's invoke with that object as receiver,
                // inside this row after the label.
                with(dynamicColorSwitch) { invoke() }
            }
        }

        Section(R.string.wole_title) {
            // Read once into a local, so the label, the remove button and the test button all see
            // the same stored gateway in this pass.
            val gw = storedWole
            Text(
                if (gw == null) stringResource(R.string.wole_not_configured) else "${gw.host}:${gw.port}",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = woleHost,
                onValueChange = { woleHost = it },
                label = { Text(stringResource(R.string.wole_host)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = wolePort,
                onValueChange = { wolePort = it },
                label = { Text(stringResource(R.string.wole_port)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = woleToken,
                onValueChange = { woleToken = it },
                label = { Text(stringResource(R.string.wole_token)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Saving needs a non-blank host and token, and a port that parses as an Int after
                // trimming. For example, port "80a" parses to null, so the incomplete message is
                // shown and nothing is saved.
                OutlinedButton(onClick = {
                    val port = wolePort.trim().toIntOrNull()
                    if (woleHost.isBlank() || port == null || woleToken.isBlank()) {
                        woleMessage.value = ctx.getString(R.string.wole_incomplete)
                    } else {
                        connVM.pairing.saveWole(WoleGateway(woleHost.trim(), port, woleToken.trim()))
                        // Re-reading after the save makes the label show the new host:port. It
                        // also brings up the remove and test buttons, which depend on gw.
                        storedWole = connVM.pairing.getWole()
                        woleMessage.value = null
                    }
                }) { Text(stringResource(R.string.wole_confirm)) }
                // Offered only while a gateway is stored. After deleting, getWole is read again,
                // which hides this button and the test button; the edit fields keep their text.
                if (gw != null) {
                    OutlinedButton(onClick = {
                        connVM.pairing.deleteWole()
                        storedWole = connVM.pairing.getWole()
                        woleMessage.value = null
                    }) { Text(stringResource(R.string.wole_remove)) }
                }
            }
            if (gw != null) {
                // The test uses gw, the stored gateway, not the unsaved contents of the fields.
                OutlinedButton(
                    onClick = { scope.launch { wakeWoleForTest(woleClient, gw, ctx, woleMessage) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.wole_test_hint)) }
            }
            // Any message in the shared state, the incomplete-input text included, appears here in
            // the primary colour.
            woleMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }

        Section(R.string.section_about) {
            Text(stringResource(R.string.app_version, APP_VERSION))
            Text(stringResource(R.string.protocol_version, PROTOCOL_VERSION))
        }
    }
}

/** Small round indicator: green when connected, red otherwise (the widget's status colours). */
@Composable
fun StatusDot(connected: Boolean) {
    val color = colorResource(if (connected) R.color.widget_status_on else R.color.widget_status_off)
    Box(Modifier.size(12.dp).background(color, CircleShape))
}

/**
 * The content lambda runs inside its own Column with extra-small spacing, so the caller's rows get
 * ColumnScope. The divider and heading sit outside it, in the caller's column.
 */
@Composable
private fun Section(title: Int, content: @Composable ColumnScope.() -> Unit) {
    HorizontalDivider()
    Text(
        stringResource(title),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = Spacing.sm),
    )
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs), content = content)
}

/**
 * Small explanatory text in the onSurfaceVariant colour, placed under a control.
 */
@Composable
private fun Hint(text: Int) {
    Text(
        stringResource(text),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
