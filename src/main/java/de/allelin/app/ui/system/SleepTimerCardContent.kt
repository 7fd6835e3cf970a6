/*
 * Renders the sleep timer card from state holders the caller creates and passes in, choosing its
 * content by connectivity and by the observed timer value. While a timer is active, it turns the
 * remaining and total seconds into a countdown, an end-time line and a progress bar, and its
 * cancel button gives haptic feedback before calling the view model. Otherwise it hands the action
 * and delay holders to the button helpers and only raises the confirmation flag. No code here
 * starts a timer or reads the chosen action or delay back out.
 */
package de.allelin.app.ui.system

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.allelin.app.R
import de.allelin.app.model.SleepTimerState
import de.allelin.app.ui.theme.Spacing
import de.allelin.app.vm.SystemViewModel

/**
 * Card body for the system Sleep Timer section. Holds all timer-specific
 * state inputs plus handlers, and renders one of three states:
 * 1. Offline (offline hint)
 * 2. Timer running (countdown + cancel button)
 * 3. No timer running (action + delay picker + confirmation trigger)
 */
internal class SleepTimerCardContent(
    private val isOnline: Boolean,
    private val view: View,
    private val systemVM: SystemViewModel,
    private val sleepTimer: State<SleepTimerState?>,
    private val selAction: MutableState<String>,
    private val selDelay: MutableIntState,
    private val showCustomTime: MutableState<Boolean>,
    private val showConfirm: MutableState<Boolean>,
) {
    /**
     * Because invoke is an operator, an instance is called like a function, and only from a
     * composable context, since it emits Compose UI and reads State values during composition.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // One padded column holds every branch, so the title and its spacing stay the same whether
        // the card is offline, counting down or in setup.
        Column(
            modifier = Modifier.padding(Spacing.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                            Text(stringResource(R.string.section_sleeptimer), style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(Spacing.sm))

                            // When offline, sleepTimer is never read, so changes to the timer do
                            // not recompose this card until isOnline becomes true.
                            if (!isOnline) {
                                // Offline — only show a hint
                                Text(
                                    stringResource(R.string.st_offline_hint),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            } else {

                            // Reading value during composition subscribes this card to the State,
                            // so each new timer snapshot recomposes the countdown.
                            val timer = sleepTimer.value
                            // A null timer and an inactive timer both lead to the setup controls.
                            if (timer != null && timer.active) {
                                // Timer is running — show countdown
                                val remainSec = timer.remainingSec ?: 0L
                                // A missing total becomes 0, which hides the progress bar below; a
                                // missing remaining time is passed as 0 to formatCountdown.
                                val totalSec = timer.totalSec ?: 0L
                                // Any action other than "shutdown" or "sleep", including null or
                                // an unknown string, is labelled as media stop.
                                val actionLabel = when (timer.action) {
                                    "shutdown" -> stringResource(R.string.st_action_shutdown)
                                    "sleep" -> stringResource(R.string.st_action_sleep)
                                    else -> stringResource(R.string.st_action_media_stop)
                                }

                                // Large countdown display
                                Text(
                                    formatCountdown(remainSec),
                                    style = MaterialTheme.typography.headlineMedium,
                                )
                                // End time
                                val endStr = timer.endsAtMs?.let { stringResource(R.string.st_ends_at, formatClockTime(it)) } ?: ""
                                // With no endsAtMs, endStr is empty, and trim removes the trailing
                                // space, leaving just the action label.
                                Text(
                                    "$actionLabel $endStr".trim(),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )

                                // Progress bar
                                if (totalSec > 0) {
                                    Spacer(Modifier.height(Spacing.sm))
                                    // The lambda gives the elapsed fraction: total 600 and
                                    // remaining 150 give 450 / 600 = 0.75. If remaining is 700,
                                    // coerceIn turns the negative elapsed value into 0. The
                                    // totalSec > 0 check above prevents division by zero, and the
                                    // keys rebuild the lambda whenever either value changes.
                                    val progress = remember(totalSec, remainSec) {
                                        { (totalSec - remainSec).coerceIn(0L, totalSec).toFloat() / totalSec }
                                    }
                                    // This is the overload that takes a lambda for progress, so
                                    // the fraction is computed by calling the remembered lambda.
                                    LinearProgressIndicator(
                                        progress = progress,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(8.dp),
                                    )
                                }

                                Spacer(Modifier.height(Spacing.sm))
                                // Cancelling changes no local state, so the card stays in this
                                // branch until the value of sleepTimer changes.
                                OutlinedButton(
                                    onClick = {
                                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                        systemVM.cancelSleepTimer()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(stringResource(R.string.st_cancel)) }
                            } else {
                                // No timer running — show setup controls

                                // Action selection
                                Text(stringResource(R.string.st_action_label), style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.height(Spacing.xs))
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                                ) {
                                    // The helper receives the holder itself rather than its
                                    // current value, so it works on the state object that the
                                    // caller owns.
                                    SleepTimerActionButtons(selAction)
                                }

                                Spacer(Modifier.height(Spacing.sm))

                                // Duration selection
                                Text(stringResource(R.string.st_duration_label), style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.height(Spacing.xs))
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                                ) {
                                    // The delay helper gets both the delay holder and the
                                    // custom-time flag, which lets it work on either one.
                                    SleepTimerDelayButtons(selDelay, showCustomTime)
                                }

                                Spacer(Modifier.height(Spacing.md))

                                // Start button (opens the confirmation)
                                Button(
                                    onClick = {
                                        showConfirm.value = true
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    // The button only sets showConfirm to true. selAction and
                                    // selDelay are left unread and unchanged here.
                                    Text(stringResource(R.string.st_start))
                                }
                            }
                            }
        }
    }
}
