/*
 * Shows the saved servers from the connection view model as a scrollable list, where the user can
 * connect to a server, remove one, or go on to add one. The server list and the connection state
 * are both collected as Compose state, so the screen redraws when either changes. ServerRow only
 * receives flags and callbacks, and the screen decides which entry is current by comparing keys.
 * Removal takes two steps: the trash button stores the entry in serverToRemove, and the confirm
 * dialog then calls removeServer.
 */
package de.allelin.app.ui.connection

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.model.ServerEntry
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.components.ConfirmDialog
import de.allelin.app.ui.components.EmptyState
import de.allelin.app.vm.ConnectionViewModel

/**
 * The caller handles navigation through onBack and onAddServer, and modifier is applied to the
 * scrolling content column, not to the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerListScreen(
    connVM: ConnectionViewModel,
    onBack: () -> Unit,
    onAddServer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val servers by connVM.pairing.serverList.collectAsState()
    val connection by connVM.connectionState.collectAsState()
    // Holds the entry waiting for removal confirmation, and null means no dialog is shown.
    var serverToRemove by remember { mutableStateOf<ServerEntry?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.saved_servers)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // When there are no saved servers, a placeholder takes the place of the rows, while
            // the add button below stays visible in both cases.
            if (servers.isEmpty()) {
                EmptyState(
                    icon = Icons.Outlined.Dns,
                    message = stringResource(R.string.no_saved_servers),
                    actionLabel = stringResource(R.string.no_saved_servers_cta),
                )
            } else {
                servers.forEach { server ->
                    val isCurrent = connVM.currentServer()?.key == server.key
                    // Both conditions must hold. For example, if the server is current but the
                    // state is not Connected, isCurrent is true and isConnected is false, so the
                    // row shows the current label and Connect stays enabled.
                    val isConnected = isCurrent && connection is ConnectionState.Connected
                    ServerRow(
                        server = server,
                        isCurrent = isCurrent,
                        isConnected = isConnected,
                        onConnect = { connVM.connect(server) },
                        onRemove = { serverToRemove = server },
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            OutlinedButton(
                onClick = onAddServer,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.add_server))
            }
        }
    }

    // Placed outside the Scaffold, so the dialog opens over the whole screen whenever
    // serverToRemove is set.
    serverToRemove?.let { server ->
        val isCurrent = connVM.currentServer()?.key == server.key
        ConfirmDialog(
            title = stringResource(R.string.remove_server_title),
            message = if (isCurrent) {
                stringResource(R.string.remove_server_current_msg, server.host, server.port)
            } else {
                stringResource(R.string.remove_server_msg, server.host, server.port)
            },
            confirmLabel = stringResource(R.string.remove),
            destructive = true,
            onConfirm = {
                connVM.removeServer(server)
                serverToRemove = null
            },
            onDismiss = { serverToRemove = null },
        )
    }
}

/**
 * Draws one stateless row, with the address and status on the left and the actions on the right,
 * and reports taps only through its callbacks.
 */
@Composable
private fun ServerRow(
    server: ServerEntry,
    isCurrent: Boolean,
    isConnected: Boolean,
    onConnect: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take the remaining width, so the buttons keep their natural size
        // at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${server.host}:${server.port}",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Connected is checked before current, so a connected row shows only the connected
            // label, and a row that is neither shows no status line.
            when {
                isConnected -> Text(
                    text = stringResource(R.string.connected_label),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                isCurrent -> Text(
                    text = stringResource(R.string.current_label),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> Unit
            }
        }
        // Disabled only on the connected row, so a server that is current but not connected can
        // still be connected again.
        OutlinedButton(
            onClick = onConnect,
            enabled = !isConnected,
        ) {
            Text(stringResource(R.string.connect))
        }
        Spacer(Modifier.width(8.dp))
        // Only opens the confirmation, and nothing is removed until the dialog is confirmed.
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Delete, stringResource(R.string.remove))
        }
    }
}
