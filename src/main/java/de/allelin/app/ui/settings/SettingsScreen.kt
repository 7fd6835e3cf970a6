package de.allelin.app.ui.settings

import androidx.compose.runtime.Composable
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SettingsViewModel

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun SettingsScreen(
    connVM: ConnectionViewModel,
    settingsVM: SettingsViewModel,
    onServerListClick: () -> Unit,
    onConnectionClick: () -> Unit,
) {}

@Composable
fun StatusDot(connected: Boolean) {}
