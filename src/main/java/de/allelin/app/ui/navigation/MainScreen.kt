/*
 * Builds the app's main frame around PhoneControlNavHost: a top bar with a connection chip, a
 * bottom navigation bar shown only on the tabs route, and a snackbar host. MainScreen keeps the
 * selected tab in saveable state and passes it down to the nav host. It switches to the mixer tab
 * when the audio view model reports a pending device filter. It opens the pairing route when the
 * connection state asks for pairing. One-shot events from the connection view model are collected
 * in a single long-lived effect and shown one after another, and undoable events get an action
 * button and a timed dismissal.
 */
package de.allelin.app.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.allelin.app.R
import de.allelin.app.state.ConnectionState
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.InputViewModel
import de.allelin.app.vm.SettingsViewModel
import de.allelin.app.vm.SystemViewModel
import de.allelin.app.vm.UiEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Length of the undo window in milliseconds, so 5_000 keeps the undo action offered for five
 * seconds.
 */
private const val UNDO_SNACKBAR_MS = 5_000L

/**
 * Shows a snackbar with an action and dismisses it after [UNDO_SNACKBAR_MS].
 * The snackbar is shown with `SnackbarDuration.Indefinite`, so the custom timer
 * decides when it goes away.
 */
private suspend fun showUndoSnackbar(
    hostState: SnackbarHostState,
    scope: CoroutineScope,
    message: String,
    actionLabel: String,
    onAction: (() -> Unit)?,
) {
    // The timer is launched before showSnackbar because showSnackbar suspends until the snackbar
    // closes. After 5,000 ms it dismisses the current snackbar, which ends the Indefinite wait
    // with a Dismissed result.
    val dismissJob = scope.launch {
        delay(UNDO_SNACKBAR_MS)
        hostState.currentSnackbarData?.dismiss()
    }
    val result = hostState.showSnackbar(
        message = message,
        actionLabel = actionLabel,
        duration = SnackbarDuration.Indefinite,
    )
    // Once the snackbar has closed by action, swipe or timer, the timer is cancelled so a leftover
    // delay cannot dismiss a later snackbar shown in the same host.
    dismissJob.cancel()
    // Only a press on the action button runs onAction. A timed or swiped dismissal leaves the
    // change in place, and a null onAction means nothing happens either way.
    if (result == SnackbarResult.ActionPerformed) {
        onAction?.invoke()
    }
}

/**
 * Outer Scaffold with top bar + bottom nav. Hosts the NavHost for sub-screens
 * and the bottom-nav tabs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    connVM: ConnectionViewModel,
    audioVM: AudioViewModel,
    systemVM: SystemViewModel,
    settingsVM: SettingsViewModel,
    inputVM: InputViewModel,
) {
    val navController = rememberNavController()
    // rememberSaveable stores the enum value, so the chosen tab survives configuration changes.
    // Clicking a navigation item and the pending-filter effect are the two places that change it.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.DASHBOARD) }
    val connection by connVM.connectionState.collectAsState()
    // "Show apps" on the Devices tab leaves a pending device filter; the Mixer tab shows it and
    // consumes it, so this switches only while one is pending.
    val pendingDeviceFilter by audioVM.pendingDeviceFilter.collectAsState()
    // Keyed on the filter, this reruns on every change. A new non-null filter selects MIXER, while
    // a reset to null leaves the current tab alone.
    LaunchedEffect(pendingDeviceFilter) {
        if (pendingDeviceFilter != null) selectedTab = MainTab.MIXER
    }

    // Observe the current back-stack route to decide whether to show the bottom nav.
    // The bottom nav is only shown on the tabs route.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is null until the nav graph reports a destination, and in that case neither the
    // bottom-bar check nor the pairing check matches.
    val currentRoute = navBackStackEntry?.destination?.route

    // One-shot UI events from the connection view model, shown as snackbars.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on Unit, so the collector starts once and lives as long as MainScreen stays composed.
    // Because each show call suspends, later events wait until the current snackbar closes.
    LaunchedEffect(Unit) {
        connVM.uiEvents.collect { event ->
            when (event) {
                is UiEvent.Snackbar -> {
                    snackbarHostState.showSnackbar(event.message)
                }
                is UiEvent.Undoable -> {
                    // The collector's own scope is passed so the dismiss timer is cancelled
                    // together with the collector when MainScreen leaves composition.
                    showUndoSnackbar(
                        hostState = snackbarHostState,
                        scope = this,
                        message = event.message,
                        actionLabel = event.undoLabel,
                        onAction = event.undoAction,
                    )
                }
            }
        }
    }

    // Open the pairing screen when the connection reports that pairing is needed.
    LaunchedEffect(connection, currentRoute) {
        // The route check stops a rerun from pushing a second pairing entry while pairing is
        // already shown. Rerunning on route changes reopens pairing if the user leaves it while
        // the state is still PairingNeeded.
        if (connection is ConnectionState.PairingNeeded && currentRoute != Routes.PAIRING) {
            navController.navigate(Routes.PAIRING)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
                actions = {
                    // Connection indicator.
                    ServerChip(connection)
                },
            )
        },
        bottomBar = {
            if (currentRoute == Routes.TABS) {
                NavigationBar {
                    // One item is created per MainTab value, in declaration order. A click only
                    // updates selectedTab, and the nav host uses that value to choose the tab
                    // content.
                    MainTab.values().forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            icon = {
                                Icon(
                                    imageVector = tab.icon,
                                    contentDescription = stringResource(tab.labelRes),
                                )
                            },
                            label = { Text(stringResource(tab.labelRes)) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        PhoneControlNavHost(
            navController = navController,
            connVM = connVM,
            audioVM = audioVM,
            systemVM = systemVM,
            settingsVM = settingsVM,
            inputVM = inputVM,
            selectedTab = selectedTab,
            modifier = Modifier.padding(innerPadding),
        )
    }
}

@Composable
private fun ServerChip(state: ConnectionState) {
    // Each connection state maps to a label and a theme color. Connected shows the server's host,
    // and the other states show a localized status text.
    val (label, color) = when (state) {
        is ConnectionState.Connected ->
            state.server.host to MaterialTheme.colorScheme.secondary
        is ConnectionState.Connecting ->
            stringResource(R.string.status_connecting) to MaterialTheme.colorScheme.primary
        is ConnectionState.PairingNeeded ->
            stringResource(R.string.status_pairing) to MaterialTheme.colorScheme.tertiary
        is ConnectionState.Disconnected ->
            stringResource(R.string.status_offline) to MaterialTheme.colorScheme.surfaceVariant
    }
    // The background uses the state's color at 15% alpha, and the text uses the same color at full
    // strength.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.15f),
        contentColor = color,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
