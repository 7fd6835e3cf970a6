package de.allelin.app.ui.system

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// PLACEHOLDER: replaced by the real implementation.
internal fun formatCountdown(sec: Long): String = sec.toString()
internal fun formatClockTime(ms: Long): String = ms.toString()
@Composable
internal fun SleepTimerActionButtons(selAction: MutableState<String>) {}
@Composable
internal fun SleepTimerDelayButtons(selDelay: MutableIntState, showCustomTime: MutableState<Boolean>) {}
