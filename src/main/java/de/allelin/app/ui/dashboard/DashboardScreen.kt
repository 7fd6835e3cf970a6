package de.allelin.app.ui.dashboard

import androidx.compose.runtime.Composable
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SystemViewModel

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun DashboardScreen(connVM: ConnectionViewModel, audioVM: AudioViewModel, systemVM: SystemViewModel) {}
