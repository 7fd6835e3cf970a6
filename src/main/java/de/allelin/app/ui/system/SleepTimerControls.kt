package de.allelin.app.ui.system

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import de.allelin.app.R
import java.text.DateFormat
import java.util.Date

/** Sleep-timer actions the server knows, with their labels. */
internal val SLEEP_TIMER_ACTIONS = listOf(
    "shutdown" to R.string.st_action_shutdown,
    "sleep" to R.string.st_action_sleep,
    "media_stop" to R.string.st_action_media_stop,
)

/** Preset durations in seconds. */
internal val SLEEP_TIMER_PRESETS = listOf(15 * 60, 30 * 60, 60 * 60, 90 * 60)

/** Seconds as "M:SS", or "H:MM:SS" from one hour on. */
internal fun formatCountdown(sec: Long): String {
    val s = sec.coerceAtLeast(0L)
    val h = s / 3600
    val m = (s % 3600) / 60
    val rest = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, rest) else "%d:%02d".format(m, rest)
}

/** Epoch milliseconds as the device's local short clock time, e.g. "23:45". */
internal fun formatClockTime(ms: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))

/** A duration as whole minutes, e.g. "90 Minuten"; used for presets and the confirmation. */
@Composable
internal fun sleepTimerDurationText(sec: Int): String =
    "${sec / 60} ${stringResource(R.string.st_minutes)}"

@Composable
internal fun SleepTimerActionButtons(selAction: MutableState<String>) {
    SLEEP_TIMER_ACTIONS.forEach { (action, labelRes) ->
        FilterChip(
            selected = selAction.value == action,
            onClick = { selAction.value = action },
            label = { Text(stringResource(labelRes)) },
        )
    }
}

/** The presets plus a custom chip, which is selected while the chosen delay is no preset. */
@Composable
internal fun SleepTimerDelayButtons(selDelay: MutableIntState, showCustomTime: MutableState<Boolean>) {
    SLEEP_TIMER_PRESETS.forEach { sec ->
        FilterChip(
            selected = selDelay.intValue == sec,
            onClick = { selDelay.intValue = sec },
            label = { Text(sleepTimerDurationText(sec)) },
        )
    }
    FilterChip(
        selected = selDelay.intValue !in SLEEP_TIMER_PRESETS,
        onClick = { showCustomTime.value = true },
        label = { Text(stringResource(R.string.st_custom_time)) },
    )
}
