/*
 * Takes a host and port typed by hand or picked from discovery results and hands them to
 * ConnectionViewModel.addServer. Discovery method and results come from the flows of
 * connVM.discovery, while whether a search runs is tracked in local state. A saveable
 * connectRequested flag links the add action to an effect on the connection state, so only a
 * Connected state that follows this screen's own request closes it. When the screen leaves
 * composition, discovery is stopped.
 */
package de.allelin.app.ui.connection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.discovery.DiscoveryMethod
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.components.ChoiceRow
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.ConnectionViewModel

/**
 * Adds a server by hand or from discovery and connects to it.
 *
 * Once a server chosen here is connected, the screen closes itself; when pairing comes first,
 * MainScreen pushes the pairing screen over this one, and this screen closes after it returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionScreen(connVM: ConnectionViewModel, onBack: () -> Unit) {
    val discovery = connVM.discovery
    val method by discovery.method.collectAsState()
    val results by discovery.results.collectAsState()
    val connection by connVM.connectionState.collectAsState()
    // Host and port are saveable, so typed text survives rotation and the pairing screen pushed
    // over this one.
    var host by rememberSaveable { mutableStateOf("") }
    // The port is kept as text so the field can be empty or half typed; it starts at 8765, the
    // same value the button falls back to.
    var port by rememberSaveable { mutableStateOf("8765") }
    // isRunning is no observable state, so the screen keeps its own copy for the button.
    var searching by remember { mutableStateOf(discovery.isRunning) }
    // Saveable, so it survives the pairing screen pushed over this one.
    var connectRequested by rememberSaveable { mutableStateOf(false) }

    // Keyed on the state only, so opening the screen while already connected does not close it.
    LaunchedEffect(connection) {
        // Both conditions must hold: a Connected state alone, with no request from this screen,
        // leaves the screen open.
        if (connectRequested && connection is ConnectionState.Connected) onBack()
    }
    DisposableEffect(Unit) {
        // Stopping on dispose keeps a search started here from outliving the screen, including
        // when onBack closes it.
        onDispose { discovery.stop() }
    }

    // add always forwards to addServer, even for a blank host, but only a non-blank host sets
    // connectRequested, so a blank entry can never make the screen close itself.
    fun add(h: String, p: Int) {
        connVM.addServer(h, p)
        if (h.isNotBlank()) connectRequested = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.connection_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.md),
        ) {
            Text(stringResource(R.string.manual_entry), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(Spacing.sm))
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                label = { Text(stringResource(R.string.ip_address)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            // The filter keeps digits only, and at most five of them, so typing "12a345678" leaves
            // "12345".
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit).take(5) },
                label = { Text(stringResource(R.string.port)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(Spacing.sm))
            // With at most five digits toIntOrNull cannot overflow, so only an empty field gives
            // null and takes the 8765 fallback.
            Button(
                // An empty port field means the default port.
                onClick = { add(host, port.toIntOrNull() ?: 8765) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.add_and_connect))
            }

            Spacer(Modifier.height(Spacing.lg))
            // Selection follows the method flow, so the radio moves only once setMethod has
            // changed discovery.method.
            ChoiceRow(R.string.mdns, R.string.mdns_hint, method == DiscoveryMethod.MDNS) {
                discovery.setMethod(DiscoveryMethod.MDNS)
            }
            ChoiceRow(R.string.udp_broadcast, R.string.udp_hint, method == DiscoveryMethod.BROADCAST) {
                discovery.setMethod(DiscoveryMethod.BROADCAST)
            }
            Text(
                stringResource(R.string.vpn_tip),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.sm))
            // A tap while searching starts over, which clears the list.
            OutlinedButton(
                onClick = {
                    discovery.start()
                    searching = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // searching starts from discovery.isRunning when the screen is created and is set
                // to true by the tap; while it is true the button shows the spinner and the
                // searching label.
                if (searching) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(Spacing.sm))
                    Text(stringResource(R.string.searching))
                } else {
                    Text(stringResource(R.string.discover))
                }
            }

            // The heading and list show only while the results flow is non-empty, so a restart
            // that clears the results hides the heading too.
            if (results.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.md))
                Text(stringResource(R.string.discovered_servers), style = MaterialTheme.typography.titleMedium)
                // Tapping a result runs the same add as the manual button, so it also sets
                // connectRequested and can close the screen once connected.
                results.forEach { result ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { add(result.host, result.port) }
                            .padding(vertical = Spacing.sm),
                    ) {
                        Text(result.name, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "${result.host}:${result.port}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(Modifier.height(Spacing.md))
        }
    }
}
