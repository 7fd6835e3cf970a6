/*
 * Holds the app theme mode and the dynamic-color switch as StateFlows, loaded from the plain
 * preferences file when the ViewModel is created. Each setter updates its flow at once and then
 * persists the value with apply, which writes asynchronously. Later reads come from the flows, not
 * from the file.
 */
package de.allelin.app.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import de.allelin.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Verwaltet App-weite Einstellungen (Theme, dynamische Farben).
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Filled during construction; getApplication already works here because the base class has
     * received the app.
     */
    private val _themeMode = MutableStateFlow(readThemeMode())
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _dynamicColorEnabled = MutableStateFlow(readDynamicColor())
    val dynamicColorEnabled: StateFlow<Boolean> = _dynamicColorEnabled.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        // The flow changes before the write, so collectors see the new mode even if the stored
        // value lags behind.
        _themeMode.value = mode
        getApplication<Application>()
            .getSharedPreferences("phonecontrol_plain", Context.MODE_PRIVATE)
            .edit()
            .putString("theme", mode.name)
            .apply()
    }

    fun setDynamicColorEnabled(enabled: Boolean) {
        _dynamicColorEnabled.value = enabled
        getApplication<Application>()
            .getSharedPreferences("phonecontrol_plain", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("dynamic_color", enabled)
            .apply()
    }

    private fun readThemeMode(): ThemeMode {
        return try {
            val name = getApplication<Application>()
                .getSharedPreferences("phonecontrol_plain", Context.MODE_PRIVATE)
                .getString("theme", ThemeMode.SYSTEM.name)
            // An unknown stored name makes valueOf throw, which the catch turns into SYSTEM.
            ThemeMode.valueOf(name ?: ThemeMode.SYSTEM.name)
        } catch (_: Exception) {
            ThemeMode.SYSTEM
        }
    }

    private fun readDynamicColor(): Boolean {
        // Defaults to false when the key has never been written.
        return getApplication<Application>()
            .getSharedPreferences("phonecontrol_plain", Context.MODE_PRIVATE)
            .getBoolean("dynamic_color", false)
    }
}
