package de.allelin.app.ui.connection

import androidx.compose.runtime.Composable
import de.allelin.app.vm.ConnectionViewModel

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun ConnectionScreen(connVM: ConnectionViewModel, onBack: () -> Unit) {}
