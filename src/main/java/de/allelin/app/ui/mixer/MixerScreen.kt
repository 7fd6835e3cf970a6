package de.allelin.app.ui.mixer

import androidx.compose.runtime.Composable
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel

// PLACEHOLDER: replaced by the real implementation.
@Composable
fun MixerScreen(connVM: ConnectionViewModel, audioVM: AudioViewModel, deviceFilter: String?) {}
