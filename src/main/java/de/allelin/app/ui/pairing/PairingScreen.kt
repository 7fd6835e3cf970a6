package de.allelin.app.ui.pairing

import androidx.compose.runtime.Composable
import de.allelin.app.vm.ConnectionViewModel

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun PairingScreen(connVM: ConnectionViewModel, onBack: () -> Unit) {}
