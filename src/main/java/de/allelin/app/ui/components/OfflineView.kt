/*
 * Renders a centered offline screen from the caller's values alone. It holds no state of its own
 * and passes both click callbacks straight to the buttons. Content stacks top to bottom: an
 * error-tinted icon, a title, an optional last-host line, a reconnect button and an optional wake
 * section. The wake section changes only when the caller supplies a new wakeState, so the view
 * reflects whatever progress the view model reports.
 */
package de.allelin.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.ConnectionViewModel

/**
 * Full-screen offline placeholder. Shows the last known server host, if any,
 * and a manual reconnect button.
 *
 * When [supportsWoL] is true and [onWake] is set, also offers a Wake-on-LAN
 * button. [wakeState] (treated as idle when null) drives the state messages
 * underneath.
 */
@Composable
fun OfflineView(
    lastServerHost: String? = null,
    onReconnect: () -> Unit,
    modifier: Modifier = Modifier,
    wakeState: ConnectionViewModel.WakeState? = null,
    supportsWoL: Boolean = false,
    onWake: (() -> Unit)? = null,
) {
    // Padding is applied after fillMaxSize, so the content is inset within the full screen.
    // Vertical centering keeps the whole stack in the middle whether or not the optional host line
    // and wake section are shown.
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The title string doubles as the icon's content description. The error color marks the
        // screen as a failure state rather than an empty one.
        Icon(
            Icons.Outlined.WifiOff,
            contentDescription = stringResource(R.string.offline_title),
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(Spacing.md))
        Text(
            stringResource(R.string.offline_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        // A null, empty or whitespace-only host hides both this text and its spacer, so no stray
        // gap remains. The isNullOrBlank contract lets lastServerHost be passed as a non-null
        // format argument inside the block.
        if (!lastServerHost.isNullOrBlank()) {
            Spacer(Modifier.height(Spacing.xs))
            Text(
                stringResource(R.string.offline_last_server, lastServerHost),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(Spacing.lg))
        // The 0.6 fraction is 60% of the width left after the column's padding. The wake button
        // below uses the same fraction, so the two buttons line up.
        Button(
            onClick = onReconnect,
            modifier = Modifier.fillMaxWidth(0.6f),
        ) {
            Text(stringResource(R.string.reconnect_btn))
        }

        // Both conditions must hold. If supportsWoL is true but no callback is given, the entire
        // wake section, including its spacer, is omitted. The null check also smart-casts onWake
        // so it can be used directly as onClick.
        if (supportsWoL && onWake != null) {
            Spacer(Modifier.height(Spacing.md))
            // A null wakeState falls back to Idle, so callers that never set it still see the wake
            // button. Binding the value to state gives the Failed branch access to its reason.
            when (val state = wakeState ?: ConnectionViewModel.WakeState.Idle) {
                is ConnectionViewModel.WakeState.Idle -> {
                    OutlinedButton(
                        onClick = onWake,
                        modifier = Modifier.fillMaxWidth(0.6f),
                    ) {
                        Text(stringResource(R.string.wake_pc_btn))
                    }
                }
                is ConnectionViewModel.WakeState.Sending -> {
                    // The Sending and Waiting branches share this spinner-and-label layout. They
                    // differ only in the message and in the text color: onSurfaceVariant here,
                    // primary in the Waiting branch.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(Spacing.sm))
                        Text(
                            stringResource(R.string.wake_sending),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                is ConnectionViewModel.WakeState.Waiting -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(Spacing.sm))
                        Text(
                            stringResource(R.string.wake_waiting),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                is ConnectionViewModel.WakeState.Failed -> {
                    // The Failed state shows only this message and no button. Another wake attempt
                    // from this view therefore needs the caller to move wakeState back to Idle.
                    Text(
                        stringResource(R.string.wake_failed, state.reason),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
