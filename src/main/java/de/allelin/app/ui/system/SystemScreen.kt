/*
 * Lays out the System tab as three cards in a scrolling column: status, power actions and the
 * sleep timer. Online means the collected connection state is Connected. When offline, the status
 * card shows its no-data text and the power card only a hint. The sleep-timer choices are
 * remembered state holders created here and shared with SleepTimerCardContent and the two dialogs
 * drawn after the column, so the card, the custom-duration dialog and the confirmation all read
 * and write the same action and delay. Power actions keep their own delay and pending confirmation
 * inside PowerContent, and the commands sent from this file all go to SystemViewModel.
 */
package de.allelin.app.ui.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import de.allelin.app.R
import de.allelin.app.model.PowerActionState
import de.allelin.app.model.SystemStatus
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.components.ConfirmDialog
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SystemViewModel

/** Delay choices for shutdown and restart, in seconds. */
private val POWER_DELAYS = listOf(
    0 to R.string.delay_sofort,
    30 to R.string.delay_30s,
    300 to R.string.delay_5min,
)

/**
 * The System tab: live status of the connected PC, power actions (shutdown and restart
 * confirmed, optionally delayed, cancellable while scheduled) and the sleep timer.
 */
@Composable
fun SystemScreen(systemVM: SystemViewModel, connVM: ConnectionViewModel) {
    val connState by connVM.connectionState.collectAsState()
    val isOnline = connState is ConnectionState.Connected
    val status by systemVM.status.collectAsState()
    val powerAction by systemVM.powerAction.collectAsState()
    // Left as a State holder and passed on unread, so only the card that uses it reads the value.
    val sleepTimer = systemVM.sleepTimer.collectAsState()

    // The sleep-timer choices start as shutdown with the second preset, 30 * 60 = 1800 seconds.
    val selAction = remember { mutableStateOf("shutdown") }
    val selDelay = remember { mutableIntStateOf(SLEEP_TIMER_PRESETS[1]) }
    // These two flags open the custom-duration and confirmation dialogs that are drawn after the
    // column.
    val showCustomTime = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            // Status from a previous connection is not shown as if it were live.
            StatusContent(if (isOnline) status else null)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            PowerContent(isOnline, powerAction, systemVM)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            // SleepTimerCardContent returns content that is invoked at once with the Card's
            // ColumnScope as receiver.
            SleepTimerCardContent(
                isOnline = isOnline,
                view = LocalView.current,
                systemVM = systemVM,
                sleepTimer = sleepTimer,
                selAction = selAction,
                selDelay = selDelay,
                showCustomTime = showCustomTime,
                showConfirm = showConfirm,
            )(this)
        }
    }

    // onConfirm stores the seconds in selDelay and closes the dialog. A value that is not a preset
    // then marks the custom chip as selected.
    if (showCustomTime.value) {
        CustomDurationDialog(
            onConfirm = { sec ->
                selDelay.intValue = sec
                showCustomTime.value = false
            },
            onDismiss = { showCustomTime.value = false },
        )
    }

    if (showConfirm.value) {
        // For example, a delay of 5400 seconds reads as 90 followed by the minutes label. Any
        // action other than shutdown or sleep falls back to the media-stop message.
        val duration = sleepTimerDurationText(selDelay.intValue)
        val msgRes = when (selAction.value) {
            "shutdown" -> R.string.st_confirm_shutdown
            "sleep" -> R.string.st_confirm_sleep
            else -> R.string.st_confirm_media_stop
        }
        // Only shutdown is marked destructive. On confirm, the dialog closes before setSleepTimer
        // is called with the action and delay chosen at that moment.
        ConfirmDialog(
            title = stringResource(R.string.st_confirm_title),
            message = stringResource(msgRes, duration),
            confirmLabel = stringResource(R.string.st_start),
            destructive = selAction.value == "shutdown",
            onConfirm = {
                showConfirm.value = false
                systemVM.setSleepTimer(selAction.value, selDelay.intValue)
            },
            onDismiss = { showConfirm.value = false },
        )
    }
}

@Composable
private fun StatusContent(status: SystemStatus?) {
    Column(modifier = Modifier.padding(Spacing.md)) {
        Text(stringResource(R.string.system), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Spacing.sm))
        // With no status, the card shows only its title and the no-data text, and the Column
        // returns early.
        if (status == null) {
            Text(
                stringResource(R.string.no_system_data),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }
        // Hostname and OS version are skipped when null. The CPU, RAM and uptime rows always show.
        status.hostname?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        status.osVersion?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        StatusRows(status)
    }
}

/** CPU, RAM and uptime lines, shared with the Dashboard's summary card. */
@Composable
internal fun StatusRows(status: SystemStatus) {
    // CPU is rounded to a whole percent, e.g. 42.6 shows as "43 %". Uptime reuses the countdown
    // format, e.g. 3725 s gives 1:02:05, and hours keep counting past a day: 90000 s gives
    // 25:00:00.
    StatusRow(stringResource(R.string.cpu_short), "%.0f %%".format(status.cpuPercent))
    StatusRow(stringResource(R.string.ram_short), "${status.ramUsedMb} / ${status.ramTotalMb} MB")
    StatusRow(stringResource(R.string.uptime_short), formatCountdown(status.uptimeSec))
}

@Composable
private fun StatusRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun PowerContent(isOnline: Boolean, powerAction: PowerActionState?, systemVM: SystemViewModel) {
    // The delay chosen by the chips starts at 0, which is immediate. It is sent with shutdown or
    // restart only when the dialog is confirmed.
    var delaySec by remember { mutableIntStateOf(0) }
    // "shutdown" or "restart" while its confirmation is open.
    var confirmAction by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.padding(Spacing.md)) {
        Text(stringResource(R.string.section_power), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(Spacing.sm))
        // When offline, only the hint is shown and the Column returns early, so none of the power
        // buttons are drawn.
        if (!isOnline) {
            Text(
                stringResource(R.string.power_offline_hint),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            return@Column
        }

        // The banner shows only while the server reports an active action. A null remaining time
        // shows as 0:00, and any action other than restart uses the shutdown text.
        if (powerAction != null && powerAction.active) {
            val countdown = formatCountdown(powerAction.remainingSec ?: 0L)
            Text(
                stringResource(
                    if (powerAction.action == "restart") R.string.power_scheduled_restart
                    else R.string.power_scheduled_shutdown,
                    countdown,
                ),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.error,
            )
            OutlinedButton(
                onClick = { systemVM.cancelPowerAction() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.cancel)) }
            Spacer(Modifier.height(Spacing.sm))
        }

        // Lock and sleep are sent at once, with no confirmation and no delay.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            OutlinedButton(onClick = { systemVM.lock() }) { Text(stringResource(R.string.power_lock)) }
            OutlinedButton(onClick = { systemVM.sleep() }) { Text(stringResource(R.string.power_sleep)) }
        }
        Spacer(Modifier.height(Spacing.sm))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            POWER_DELAYS.forEach { (sec, labelRes) ->
                FilterChip(
                    selected = delaySec == sec,
                    onClick = { delaySec = sec },
                    label = { Text(stringResource(labelRes)) },
                )
            }
        }
        // These buttons only set confirmAction; nothing is sent until the dialog below is
        // confirmed.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Button(onClick = { confirmAction = "shutdown" }) { Text(stringResource(R.string.power_shutdown)) }
            Button(onClick = { confirmAction = "restart" }) { Text(stringResource(R.string.power_restart)) }
        }
    }

    // Drawn outside the Column, so the offline early return does not skip it. Confirming clears
    // confirmAction first, then sends the action with the delay selected at that moment.
    confirmAction?.let { action ->
        val shutdown = action == "shutdown"
        ConfirmDialog(
            title = stringResource(if (shutdown) R.string.confirm_shutdown_title else R.string.confirm_restart_title),
            message = stringResource(if (shutdown) R.string.confirm_shutdown_msg else R.string.confirm_restart_msg),
            confirmLabel = stringResource(if (shutdown) R.string.power_shutdown else R.string.power_restart),
            destructive = true,
            onConfirm = {
                confirmAction = null
                if (shutdown) systemVM.shutdown(delaySec) else systemVM.restart(delaySec)
            },
            onDismiss = { confirmAction = null },
        )
    }
}

/** Hours and minutes entry; an empty field counts as 0, and a total of zero or a non-number is refused. */
@Composable
private fun CustomDurationDialog(onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    // Both fields hold raw text; nothing is parsed until OK is pressed.
    var hours by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    // On OK, a negative value also makes the total 0, which is then refused, and the total must
    // fit in an Int. For example, hours "1" and minutes "30" give 1 * 3600 + 30 * 60 = 5400
    // seconds.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val h = hours.trim().ifEmpty { "0" }.toLongOrNull()
                val m = minutes.trim().ifEmpty { "0" }.toLongOrNull()
                val total = if (h == null || m == null || h < 0 || m < 0) 0L else h * 3600 + m * 60
                if (total <= 0 || total > Int.MAX_VALUE) error = true else onConfirm(total.toInt())
            }) { Text(stringResource(R.string.st_custom_ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.st_custom_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Any edit clears the error, so the message disappears as soon as either field
                // changes.
                OutlinedTextField(
                    value = hours,
                    onValueChange = { hours = it; error = false },
                    label = { Text(stringResource(R.string.st_hours)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = minutes,
                    onValueChange = { minutes = it; error = false },
                    label = { Text(stringResource(R.string.st_minutes)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                if (error) {
                    Text(
                        stringResource(R.string.st_custom_error),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
