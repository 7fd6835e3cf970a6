/*
 * Renders a switch in a row, bound to the dynamic color setting: it shows the observed state and
 * sends each toggle to the settings view model.
 */
package de.allelin.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import de.allelin.app.vm.SettingsViewModel

internal class DynamicColorSwitchRow(
    private val settingsVM: SettingsViewModel,
    private val dynamicColor: State<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val dynamic = dynamicColor.value
        // Remembered per view model, so the switch keeps one callback across recompositions.
        val onToggle = remember(settingsVM) {
            { enabled: Boolean -> settingsVM.setDynamicColorEnabled(enabled) }
        }
        Switch(
            checked = dynamic,
            onCheckedChange = onToggle,
        )
    }
}
