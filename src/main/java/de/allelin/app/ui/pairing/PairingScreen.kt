/*
 * Shows the code entry for pairing with one server. Connection state and pairing error come from
 * ConnectionViewModel's flows, the typed code lives in saveable local state, and the button hands
 * the trimmed code to submitPairingCode. The screen has no submit result of its own: when the
 * collected state turns Connected, a LaunchedEffect calls onBack. Any other outcome only shows up
 * as a new pairingError value under the field.
 */
package de.allelin.app.ui.pairing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import de.allelin.app.R
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.ConnectionViewModel

/**
 * Takes the pairing code the PC shows for the server that asked for pairing, and closes itself
 * once the connection is authenticated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairingScreen(connVM: ConnectionViewModel, onBack: () -> Unit) {
    // Collected as Compose state, so each new connection state recomposes the screen and also
    // restarts the LaunchedEffect keyed on it below.
    val connection by connVM.connectionState.collectAsState()
    val error by connVM.pairingError.collectAsState()
    // rememberSaveable keeps the typed code across recreation of the screen, such as a rotation;
    // it starts empty.
    var code by rememberSaveable { mutableStateOf("") }
    // PairingNeeded names the server; in the other states the view model's current one is it.
    val server = (connection as? ConnectionState.PairingNeeded)?.server ?: connVM.currentServer()

    // Keyed on connection, the effect runs again on every state change. Any state other than
    // Connected does nothing, so a failed or still-pending attempt leaves the screen open.
    LaunchedEffect(connection) {
        if (connection is ConnectionState.Connected) onBack()
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.pairing_required)) }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Spacing.md),
        ) {
            // With no server known, both the heading line and its spacer are skipped, and the
            // field moves to the top.
            server?.let {
                Text(stringResource(R.string.pairing_connect_to, it.key), style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(Spacing.md))
            }
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text(stringResource(R.string.pairing_code_label)) },
                supportingText = { Text(stringResource(R.string.pairing_code_source)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error shows nothing. Any non-null text from the view model appears in the
            // error colour right under the field.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(Spacing.sm))
            // Disabled while the field is blank, so whitespace-only input is never sent. The sent
            // value is trimmed, e.g. " 1234 " goes out as "1234".
            Button(
                onClick = { connVM.submitPairingCode(code.trim()) },
                enabled = code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.connect))
            }
        }
    }
}
