/*
 * Creates the app's five ViewModels on first request and hands back the same instance afterwards,
 * so every screen shares one ConnectionViewModel. Audio, system and input ViewModels receive that
 * connection instance in their constructor. The connection in turn is given the audio and system
 * instances, which ties these three together.
 */
package de.allelin.app.vm

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Einfache Factory, die alle ViewModels lazy erzeugt und
 * dieselben Instanzen bei weiteren Anfragen wiederverwendet.
 */
class PhoneControlViewModelFactory(
    private val app: Application,
) : ViewModelProvider.Factory {

    /**
     * Cached instances, null until first requested.
     */
    private var conn: ConnectionViewModel? = null
    private var audio: AudioViewModel? = null
    private var system: SystemViewModel? = null
    private var settings: SettingsViewModel? = null
    private var input: InputViewModel? = null

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when (modelClass) {
            // Each branch returns the cached instance; the cast is unchecked and matches because
            // the class is compared exactly.
            ConnectionViewModel::class.java -> ensureConn() as T
            AudioViewModel::class.java      -> ensureAudio() as T
            SystemViewModel::class.java     -> ensureSystem() as T
            SettingsViewModel::class.java   -> ensureSettings() as T
            InputViewModel::class.java      -> ensureInput() as T
            else -> throw IllegalArgumentException("Unknown ViewModel: $modelClass")
        }

    private fun ensureConn(): ConnectionViewModel {
        if (conn == null) {
            conn = ConnectionViewModel(app)
            // conn is assigned above before this call, so the ensureConn call inside ensureAudio
            // returns the new instance instead of creating another one.
            conn!!.audioVM  = ensureAudio()
            conn!!.systemVM = ensureSystem()
        }
        return conn!!
    }

    private fun ensureAudio(): AudioViewModel {
        // Asking for audio first creates the connection, which in turn calls back here; by then
        // audio is still null, so this line's check has already passed and the instance built
        // inside ensureConn is overwritten with a new one.
        if (audio == null) audio = AudioViewModel(app, ensureConn())
        return audio!!
    }

    private fun ensureSystem(): SystemViewModel {
        if (system == null) system = SystemViewModel(app, ensureConn())
        return system!!
    }

    private fun ensureSettings(): SettingsViewModel {
        if (settings == null) settings = SettingsViewModel(app)
        return settings!!
    }

    private fun ensureInput(): InputViewModel {
        // Input is not linked back into the connection, unlike audio and system.
        if (input == null) input = InputViewModel(app, ensureConn())
        return input!!
    }
}
