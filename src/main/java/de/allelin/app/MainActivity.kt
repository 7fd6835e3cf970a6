/*
 * Hosts the Compose UI. It gets five view models from a factory built on the App, sends connection
 * events and the authentication callback into the audio and system view models, and draws the main
 * screen inside a theme that follows the settings view model.
 */
package de.allelin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import de.allelin.app.ui.navigation.MainScreen
import de.allelin.app.ui.theme.PhoneControlTheme
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.InputViewModel
import de.allelin.app.vm.PhoneControlViewModelFactory
import de.allelin.app.vm.SettingsViewModel
import de.allelin.app.vm.SystemViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The cast throws ClassCastException unless the application class is App.
            val app = applicationContext as App
            // remember keeps one factory across recompositions, and viewModel returns the same
            // instance per class for this activity on repeated calls.
            val factory = remember { PhoneControlViewModelFactory(app) }

            val connectionVM: ConnectionViewModel = viewModel(factory = factory)
            val audioVM: AudioViewModel = viewModel(factory = factory)
            val systemVM: SystemViewModel = viewModel(factory = factory)
            val settingsVM: SettingsViewModel = viewModel(factory = factory)
            val inputVM: InputViewModel = viewModel(factory = factory)

            // Keyed on Unit, this runs once when the composition first enters rather than on every
            // recomposition, so the callbacks are assigned once.
            LaunchedEffect(Unit) {
                // Every connection event is passed to both view models, audio first and then
                // system.
                connectionVM.eventHandler = { name, data ->
                    audioVM.handleEvent(name, data)
                    systemVM.handleEvent(name, data)
                }
                connectionVM.onAuthenticatedCallback = {
                    // Load initial state once authenticated
                    systemVM.loadInitialState(audioVM)
                }
            }

            // Collecting these as state redraws the theme whenever the theme mode or dynamic-color
            // setting changes.
            val themeMode by settingsVM.themeMode.collectAsState()
            val dynamicColorEnabled by settingsVM.dynamicColorEnabled.collectAsState()

            PhoneControlTheme(themeMode, dynamicColorEnabled) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainScreen(connectionVM, audioVM, systemVM, settingsVM, inputVM)
                }
            }
        }
    }
}
