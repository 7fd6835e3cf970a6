/*
 * Defines the main tabs in display order, each pairing a string-resource label with an outlined
 * Material icon. Because fromOrdinal maps a stored position back to a tab, reordering the entries
 * changes which tab an index selects.
 */
package de.allelin.app.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.material.icons.outlined.Equalizer
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.ui.graphics.vector.ImageVector

import de.allelin.app.R

/**
 * Haupt-Tabs.
 */
enum class MainTab(@StringRes val labelRes: Int, val icon: ImageVector) {
    DASHBOARD(R.string.tab_dashboard, Icons.Outlined.Dashboard),
    DEVICES(R.string.tab_devices, Icons.Outlined.DevicesOther),
    MIXER(R.string.tab_mixer, Icons.Outlined.Equalizer),
    TOUCHPAD(R.string.tab_touchpad, Icons.Outlined.TouchApp),
    SYSTEM(R.string.tab_system, Icons.Outlined.Memory),
    SETTINGS(R.string.tab_settings, Icons.Outlined.Settings);

    companion object {
        /**
         * Any out-of-range index, including a negative one, falls back to DASHBOARD: 6 or -1 gives
         * DASHBOARD, while 2 gives MIXER.
         */
        fun fromOrdinal(index: Int): MainTab =
            entries.getOrElse(index) { DASHBOARD }
    }
}
