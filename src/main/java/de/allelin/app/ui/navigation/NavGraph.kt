/*
 * Sets up the app's navigation graph: one "tabs" destination that swaps among six main screens
 * according to the caller's selectedTab, plus three sub-routes pushed on top of it. Every screen
 * gets the view model instances the caller passes in, so they share state across tabs and
 * sub-routes. Within this graph, the Settings tab and the server list push the sub-routes, and
 * each sub-route returns by popping the back stack.
 */
package de.allelin.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import de.allelin.app.ui.connection.ConnectionScreen
import de.allelin.app.ui.connection.ServerListScreen
import de.allelin.app.ui.dashboard.DashboardScreen
import de.allelin.app.ui.devices.DevicesScreen
import de.allelin.app.ui.mixer.MixerScreen
import de.allelin.app.ui.pairing.PairingScreen
import de.allelin.app.ui.settings.SettingsScreen
import de.allelin.app.ui.system.SystemScreen
import de.allelin.app.ui.touchpad.TouchpadScreen
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.InputViewModel
import de.allelin.app.vm.SettingsViewModel
import de.allelin.app.vm.SystemViewModel

/**
 * Navigation host for the main tabs and their sub-routes.
 *
 * The tab switcher is a simple `when(selectedTab)` inside a single
 * destination (the "tabs" route); the selected tab is passed in via
 * [selectedTab]. The sub-routes (pairing, server_list, connection)
 * are pushed onto the back stack normally.
 */
@Composable
fun PhoneControlNavHost(
    navController: NavHostController,
    connVM: ConnectionViewModel,
    audioVM: AudioViewModel,
    systemVM: SystemViewModel,
    settingsVM: SettingsViewModel,
    inputVM: InputViewModel,
    selectedTab: MainTab,
    modifier: Modifier = Modifier
) {
    // Starting at Routes.TABS puts the tab container at the bottom of the back stack, so popping a
    // sub-route always lands back on the tabs.
    NavHost(
        navController = navController,
        startDestination = Routes.TABS,
        modifier = modifier
    ) {
        // ── Main tab container ──────────────────────────────────
        composable(Routes.TABS) {
            Box(contentAlignment = Alignment.TopStart) {
                // A tab change only recomposes this destination with a new selectedTab; it does no
                // navigation, so switching tabs never adds back stack entries.
                when (selectedTab) {
                    MainTab.DASHBOARD -> DashboardScreen(connVM, audioVM, systemVM)
                    // The filter is read from pendingDeviceFilter when this destination composes,
                    // and MixerScreen receives the current value rather than its holder.
                    MainTab.MIXER -> MixerScreen(connVM, audioVM, audioVM.pendingDeviceFilter.value)
                    MainTab.DEVICES -> DevicesScreen(connVM, audioVM)
                    MainTab.SYSTEM -> SystemScreen(systemVM, connVM)
                    MainTab.TOUCHPAD -> TouchpadScreen(connVM, inputVM)
                    MainTab.SETTINGS -> SettingsScreen(
                        connVM = connVM,
                        settingsVM = settingsVM,
                        onServerListClick = { navController.navigate(Routes.SERVER_LIST) },
                        onConnectionClick  = { navController.navigate(Routes.CONNECTION) }
                    )
                }
            }
        }

        // ── Sub-routes (pushed over the tabs) ───────────────────
        composable(Routes.PAIRING) {
            PairingScreen(connVM, onBack = { navController.popBackStack() })
        }
        composable(Routes.SERVER_LIST) {
            // Adding a server pushes CONNECTION above the server list, so backing out of the
            // connection screen returns to the list, not to the tabs.
            ServerListScreen(
                connVM = connVM,
                onBack = { navController.popBackStack() },
                onAddServer = { navController.navigate(Routes.CONNECTION) }
            )
        }
        // This route is reached from both the Settings tab and the server list, and popBackStack
        // returns to whichever pushed it.
        composable(Routes.CONNECTION) {
            ConnectionScreen(connVM, onBack = { navController.popBackStack() })
        }
    }
}
