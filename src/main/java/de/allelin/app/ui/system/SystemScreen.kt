package de.allelin.app.ui.system

import androidx.compose.runtime.Composable
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SystemViewModel

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun SystemScreen(systemVM: SystemViewModel, connVM: ConnectionViewModel) {}
