/*
 * Picks one of two layouts from the connection state: any state other than Connected renders
 * OfflineView and returns early, and Connected renders a scrolling column fed by the audio and
 * system view models. Every control only forwards to a view-model method; the screen holds no
 * state of its own beyond the collected flows.
 */
package de.allelin.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.allelin.app.R
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.components.NowPlayingCard
import de.allelin.app.ui.components.OfflineView
import de.allelin.app.ui.components.QuickActionRow
import de.allelin.app.ui.components.VolumeControl
import de.allelin.app.ui.system.StatusRows
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SystemViewModel

/**
 * The first tab: master volume, quick actions, now playing and a system summary while
 * connected; otherwise the offline view with reconnect and Wake-on-LAN.
 */
@Composable
fun DashboardScreen(connVM: ConnectionViewModel, audioVM: AudioViewModel, systemVM: SystemViewModel) {
    val connState by connVM.connectionState.collectAsState()
    if (connState !is ConnectionState.Connected) {
        // wakeState is collected only in this branch, so it is observed just while the screen
        // shows the offline view.
        val wakeState by connVM.wakeState.collectAsState()
        // lastServerHost and supportsWoL are read straight from connVM.pairing during composition,
        // not from a flow, so they change on screen only when something else recomposes it;
        // Wake-on-LAN is offered when getWole() returns non-null.
        OfflineView(
            lastServerHost = connVM.pairing.getLastServer()?.host,
            onReconnect = { connVM.reconnect() },
            wakeState = wakeState,
            supportsWoL = connVM.pairing.getWole() != null,
            onWake = { connVM.wakePc() },
        )
        // The early return keeps the audio and system flows uncollected while not connected.
        return
    }

    val audio by audioVM.state.collectAsState()
    val status by systemVM.status.collectAsState()
    // muted is read once per composition and shared by the volume card and the quick actions, so
    // both send the same setMuted(!muted).
    val muted = audio.master.muted

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            VolumeControl(
                value = audio.master.value,
                onValueChange = { audioVM.setMasterVolume(it) },
                label = stringResource(R.string.master_volume_title),
                showMuteButton = true,
                muted = muted,
                onMuteClick = { audioVM.setMuted(!muted) },
                showStepButtons = true,
                modifier = Modifier.padding(Spacing.sm),
            )
        }

        Text(stringResource(R.string.quick_actions), style = MaterialTheme.typography.titleMedium)
        QuickActionRow(
            muted = muted,
            onMuteToggle = { audioVM.setMuted(!muted) },
            onLock = { systemVM.lock() },
            onSleep = { systemVM.sleep() },
        )

        // enabled is fixed to true because this branch is reached only while connected.
        NowPlayingCard(
            players = audio.players,
            enabled = true,
            onPlay = { audioVM.mediaPlay(it) },
            onPause = { audioVM.mediaPause(it) },
            onNext = { audioVM.mediaNext(it) },
            onPrevious = { audioVM.mediaPrevious(it) },
            onStop = { audioVM.mediaStop(it) },
        )

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(Spacing.md)) {
                Text(stringResource(R.string.system_summary), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(Spacing.sm))
                // The copy into a local val lets the null check smart-cast status; a property
                // delegated to a State cannot be smart-cast.
                val s = status
                if (s == null) {
                    Text(
                        stringResource(R.string.no_system_data),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // The hostname is optional; without it the card goes from its heading straight
                    // to the status rows.
                    s.hostname?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                    StatusRows(s)
                }
            }
        }
    }
}
