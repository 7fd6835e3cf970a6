/*
 * Keeps three observable pieces of state for the connected PC: its status, a scheduled power
 * action and a sleep timer. They are filled from three sources: the load after auth, pushed events
 * through handleEvent, and the replies to the commands sent here. Each power-action or timer state
 * from the server goes through applyPowerAction or applySleepTimer, which start or stop one shared
 * ticker coroutine. That ticker lowers both remainingSec values by one each second until a newer
 * server state replaces them. Commands run inside connVM.launchCmd and report success as
 * UiEvent.Info snackbars through connVM.emitUiEvent.
 */
package de.allelin.app.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import de.allelin.app.App
import de.allelin.app.R
import de.allelin.app.model.PowerActionState
import de.allelin.app.model.SleepTimerState
import de.allelin.app.model.SystemStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the connected PC's status, its scheduled power action and its sleep timer, and sends
 * the power and sleep-timer commands. Results are shown as snackbars through [connVM].
 */
class SystemViewModel(
    private val app: Application,
    private val connVM: ConnectionViewModel,
) : ViewModel() {

    /**
     * Parses the raw JSON replies and event payloads into the model classes.
     */
    private val gson: Gson = (app as App).container.gson

    /**
     * Null means no status has arrived yet; set by updateStatus or by a system.status event.
     */
    private val _status = MutableStateFlow<SystemStatus?>(null)
    val status: StateFlow<SystemStatus?> = _status.asStateFlow()

    /**
     * Null until the first load, event or command reply; the ticker leaves a null value untouched.
     */
    private val _powerAction = MutableStateFlow<PowerActionState?>(null)
    val powerAction: StateFlow<PowerActionState?> = _powerAction.asStateFlow()

    private val _sleepTimer = MutableStateFlow<SleepTimerState?>(null)
    val sleepTimer: StateFlow<SleepTimerState?> = _sleepTimer.asStateFlow()

    /**
     * One job serves both countdowns; null or a finished job means no ticker is running.
     */
    private var tickerJob: Job? = null

    /** Called after every successful auth: audio state (with status) first, then power and timer. */
    fun loadInitialState(audioVM: AudioViewModel) {
        // The audio load is started before the power and timer requests are launched below.
        audioVM.loadInitialState(this)
        viewModelScope.launch {
            try {
                // Both requests share one try, so if the power-action request throws, the sleep
                // timer is not loaded either.
                applyPowerAction(gson.fromJson(connVM.api.getPowerAction(), PowerActionState::class.java))
                applySleepTimer(gson.fromJson(connVM.api.getSleepTimer(), SleepTimerState::class.java))
            } catch (e: Exception) {
                // A failure is only logged: the flows keep their previous values (null on a first
                // load) and no snackbar is shown.
                Log.w("SystemVM", "loading power action / sleep timer failed: ${e.message}")
            }
        }
    }

    fun updateStatus(status: SystemStatus) {
        _status.value = status
    }

    /**
     * Event names not listed here are ignored, since the when has no else branch.
     */
    fun handleEvent(name: String, data: JsonElement) {
        when (name) {
            "system.status" -> _status.value = gson.fromJson(data, SystemStatus::class.java)
            "system.powerActionChanged" ->
                applyPowerAction(gson.fromJson(data, PowerActionState::class.java))
            "system.sleepTimerChanged" -> {
                val timer = gson.fromJson(data, SleepTimerState::class.java)
                // The timer is applied before the message is chosen, so the shown state updates
                // whether or not it fired.
                applySleepTimer(timer)
                // Compared with true, so a missing fired field (null) counts as not fired.
                if (timer.fired == true) {
                    // An unknown or null action falls through to the generic message.
                    val resId = when (timer.action) {
                        "shutdown" -> R.string.st_fired_shutdown
                        "sleep" -> R.string.st_fired_sleep
                        "media_stop" -> R.string.st_fired_media_stop
                        else -> R.string.st_fired_generic
                    }
                    connVM.emitUiEvent(UiEvent.Info(app.getString(resId)))
                }
            }
        }
    }

    // ── Power ─────────────────────────────────────────────────────────────────
    fun lock() {
        // The snackbar line follows the call, so if api.lock() throws it is not reached.
        connVM.launchCmd {
            connVM.api.lock()
            info(app.getString(R.string.power_locked_snack))
        }
    }

    fun sleep() {
        connVM.launchCmd {
            connVM.api.sleep()
            info(app.getString(R.string.power_sleeping_snack))
        }
    }

    /** [delaySec] 0 shuts down at once; otherwise the server schedules it. */
    fun shutdown(delaySec: Int) {
        connVM.launchCmd {
            // The server's reply is applied, so the countdown starts from the server's own
            // remaining time.
            applyPowerAction(gson.fromJson(connVM.api.shutdown(delaySec), PowerActionState::class.java))
            // For example, shutdown(60) shows the scheduled message formatted with 60; shutdown(0)
            // shows the immediate one.
            info(
                if (delaySec == 0) app.getString(R.string.power_shutdown_now_snack)
                else app.getString(R.string.power_shutdown_scheduled_snack, delaySec),
            )
        }
    }

    /** [delaySec] 0 restarts at once; otherwise the server schedules it. */
    fun restart(delaySec: Int) {
        connVM.launchCmd {
            applyPowerAction(gson.fromJson(connVM.api.restart(delaySec), PowerActionState::class.java))
            info(
                if (delaySec == 0) app.getString(R.string.power_restart_now_snack)
                else app.getString(R.string.power_restart_scheduled_snack, delaySec),
            )
        }
    }

    fun cancelPowerAction() {
        connVM.launchCmd {
            // If the reply is inactive and no sleep timer is active, updateTicker stops the
            // ticker.
            applyPowerAction(gson.fromJson(connVM.api.cancelPowerAction(), PowerActionState::class.java))
            info(app.getString(R.string.power_cancelled_snack))
        }
    }

    // ── Sleep timer ───────────────────────────────────────────────────────────
    fun setSleepTimer(action: String, delaySec: Int) {
        connVM.launchCmd {
            // No snackbar here: the shown timer state is the only feedback, and the action string
            // is passed on unchecked.
            applySleepTimer(gson.fromJson(connVM.api.setSleepTimer(action, delaySec), SleepTimerState::class.java))
        }
    }

    fun cancelSleepTimer() {
        connVM.launchCmd {
            applySleepTimer(gson.fromJson(connVM.api.cancelSleepTimer(), SleepTimerState::class.java))
        }
    }

    private fun info(message: String) = connVM.emitUiEvent(UiEvent.Info(message))

    /**
     * Every power-action change re-checks whether the ticker must run.
     */
    private fun applyPowerAction(state: PowerActionState) {
        _powerAction.value = state
        updateTicker()
    }

    private fun applySleepTimer(state: SleepTimerState) {
        _sleepTimer.value = state
        updateTicker()
    }

    /**
     * The server pushes only on change, so the shown countdowns are counted down here once a
     * second while a power action or timer is active, and corrected by the next server state.
     */
    private fun updateTicker() {
        // Comparing with true makes a null state count as inactive.
        val anyActive = _powerAction.value?.active == true || _sleepTimer.value?.active == true
        if (!anyActive) {
            // Cleared to null so the next active state starts a fresh ticker.
            tickerJob?.cancel()
            tickerJob = null
            return
        }
        // A running ticker is kept; a second one would lower each countdown twice a second.
        if (tickerJob?.isActive == true) return
        tickerJob = viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first decrement happens one second after the
                // ticker starts.
                delay(1_000)
                // Only an active state is lowered, and a null remainingSec counts as 0. It is
                // clamped at zero: 1 becomes 0, then stays 0. The loop does not stop itself at
                // zero; it runs until an inactive state arrives.
                _powerAction.update { p ->
                    if (p != null && p.active) p.copy(remainingSec = ((p.remainingSec ?: 0L) - 1).coerceAtLeast(0L)) else p
                }
                _sleepTimer.update { t ->
                    if (t != null && t.active) t.copy(remainingSec = ((t.remainingSec ?: 0L) - 1).coerceAtLeast(0L)) else t
                }
            }
        }
    }
}
