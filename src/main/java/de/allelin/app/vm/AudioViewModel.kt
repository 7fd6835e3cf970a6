/*
 * Keeps the phone's view of the PC's audio state (master volume, app mixers, devices, media
 * players, presets) in one AudioState flow, plus flows for presets, player selection and seek or
 * device-filter signals. loadInitialState fills it, handleEvent replaces parts of it from pushed
 * events, and each command method changes the state locally before or after sending its call
 * through connVM. Media, mixer, device and routing commands show their change at once, and some
 * roll it back on failure. A local ticker moves playback positions forward between server events
 * while any player is playing.
 */
package de.allelin.app.vm

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import de.allelin.app.App
import de.allelin.app.R
import de.allelin.app.diag.DiagLogger
import de.allelin.app.model.DevicesResult
import de.allelin.app.model.MasterVolume
import de.allelin.app.model.MixerItem
import de.allelin.app.model.PlayerItem
import de.allelin.app.net.PhoneControlApi
import de.allelin.app.state.AudioState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AudioViewModel(
    /** Application context for reading string resources (e.g. snack messages) from a VM. */
    internal val app: Application,
    private val connVM: ConnectionViewModel
) : ViewModel() {

    /**
     * The cast requires the Application to be an App; any other Application type throws
     * ClassCastException when the model is built.
     */
    private val gson: Gson = (app as App).container.gson

    /**
     * Single source of truth for the audio screen; every command and event handler writes a new
     * copied AudioState here rather than mutating lists in place.
     */
    private val _audio = MutableStateFlow(AudioState())
    val state: StateFlow<AudioState> = _audio.asStateFlow()

    private val _presets = MutableStateFlow<List<String>>(emptyList())
    val presets: StateFlow<List<String>> = _presets.asStateFlow()

    // Set when a seek command fails — observers can show a snack notification
    private val _seekFailedMsg = MutableStateFlow<String?>(null)
    val seekFailedMsg: StateFlow<String?> = _seekFailedMsg.asStateFlow()

    // Pending device filter; cleared by consumePendingDeviceFilter
    private val _pendingDeviceFilter = MutableStateFlow<String?>(null)
    val pendingDeviceFilter: StateFlow<String?> = _pendingDeviceFilter.asStateFlow()

    // ── Slider throttle state ─────────────────────────────────────────────────
    private val MIXER_THROTTLE_MS = 300L

    /**
     * Per mixer id, the elapsedRealtime of the last volume command sent; a missing entry counts as
     * 0, so the first change for an id always sends.
     */
    private val lastMixerSent  = ConcurrentHashMap<String, Long>()
    /**
     * Per mixer id, the newest slider value, kept even when throttled so setMixerVolumeFinished
     * can send it; entries are never removed.
     */
    private val lastMixerValue = ConcurrentHashMap<String, Float>()

    /**
     * Observers call this after showing the seek-failed notice so the same value does not trigger
     * it again.
     */
    fun consumeSeekFailed() { _seekFailedMsg.value = null }

    fun setPendingDeviceFilter(deviceId: String?) { _pendingDeviceFilter.value = deviceId }
    fun consumePendingDeviceFilter() { _pendingDeviceFilter.value = null }

    // ── Local client-side position ticker ────────────────────────────────────
    private val TICKER_INTERVAL_MS = 500L
    /**
     * Holds the running ticker coroutine; null or inactive means no ticker, which lets startTicker
     * be called repeatedly without starting a second loop.
     */
    private var tickerJob: Job? = null

    /**
     * Called both from the init collector and from handleEvent, so the isActive check below keeps
     * it to a single loop.
     */
    private fun startTicker() {
        if (tickerJob?.isActive == true) return
        tickerJob = viewModelScope.launch {
            // Runs until cancelled by stopTicker or until viewModelScope is cancelled with the
            // model.
            while (true) {
                delay(TICKER_INTERVAL_MS)
                // Only players that are "playing" and report a positive duration advance, and they
                // stop at their duration. Example: 59 800 ms of 60 000 gets +500 and is capped to
                // 60 000, so later ticks change nothing.
                _audio.update { current ->
                    current.copy(players = current.players.map { p ->
                        if (p.state == "playing" && p.durationMs > 0)
                            p.copy(positionMs = (p.positionMs + TICKER_INTERVAL_MS)
                                .coerceAtMost(p.durationMs))
                        else p
                    })
                }
            }
        }
    }

    /**
     * Nulling the job after cancel lets the next startTicker launch a fresh loop.
     */
    private fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    // Observe player state changes to drive the ticker
    init {
        // Ticker updates also produce new player lists, so this collector fires on every tick, but
        // startTicker returns early while the loop is active.
        viewModelScope.launch {
            _audio
                .map { it.players }
                .distinctUntilChanged()
                .collect { players ->
                    if (players.any { it.state == "playing" }) startTicker() else stopTicker()
                }
        }
        // Mirrors master volume and mute into the home-screen widget for this model's lifetime;
        // the empty start state is no value of the PC's, so it must not overwrite the widget's.
        viewModelScope.launch { MasterVolumeFlow(state.drop(1)).collect(WidgetSyncCollector(this@AudioViewModel)) }
    }

    // ── Initial load ──────────────────────────────────────────────────────────
    fun loadInitialState(systemVM: SystemViewModel? = null): Job {
        // The calls run in order; if any of the first five throws, none of their results are
        // applied and only lastError is set. Callers may join the returned Job.
        return viewModelScope.launch {
            try {
                val master        = connVM.api.getMasterVolume()
                val mixers        = connVM.api.getMixers()
                val outputDevices = connVM.api.getOutputDevices()
                val inputDevices  = connVM.api.getInputDevices()
                val status        = connVM.api.getStatus()
                // All five results land in one update, and lastError is cleared, so observers
                // never see a half-loaded mix of old and new lists.
                _audio.update {
                    it.copy(
                        master        = master,
                        mixers        = mixers,
                        outputDevices = outputDevices,
                        inputDevices  = inputDevices,
                        systemStatus  = status,
                        lastError     = null
                    )
                }
                // Only called when a SystemViewModel was passed in; refresh passes
                // connVM.systemVM.
                systemVM?.updateStatus(status)
                // A failure here still reaches the outer catch and sets lastError, even though the
                // state above is already applied.
                connVM.api.subscribeStatus(1)
                // Load players last — a media RPC failure must not break other fields
                try {
                    // If getPlayers throws, the previous players list stays as it was and no error
                    // is recorded.
                    _audio.update { it.copy(players = connVM.api.getPlayers()) }
                } catch (_: Exception) {
                }
                // Starts its own coroutine, so this load does not wait for presets and preset
                // errors never reach lastError.
                loadPresets()
            } catch (e: Exception) {
                // The exception message may be null, which also clears any earlier error text.
                _audio.update { it.copy(lastError = e.message) }
            }
        }
    }

    // ── Full reload ───────────────────────────────────────────────────────────
    fun refresh(onDone: (() -> Unit)? = null) {
        // When disconnected, nothing is loaded but the callback still runs, so a caller such as a
        // pull-to-refresh indicator is always released.
        if (!connVM.isConnected) { onDone?.invoke(); return }
        viewModelScope.launch {
            try {
                // loadInitialState launches its own coroutine; onDone waits until it has finished.
                loadInitialState(connVM.systemVM).join()
            } finally {
                // In finally so the callback runs even if the join is cancelled.
                onDone?.invoke()
            }
        }
    }

    // ── Event handler ─────────────────────────────────────────────────────────
    fun handleEvent(name: String, data: JsonElement) {
        // Each known event replaces one part of the state wholesale; unknown names are ignored.
        when (name) {
            "media.playersChanged" -> {
                val playersJson = data.asJsonObject.get("players")
                // A missing or JSON-null "players" key is treated as no players, as is a null
                // result from Gson.
                val newPlayers = if (playersJson != null && !playersJson.isJsonNull)
                    gson.fromJson<List<PlayerItem>>(
                        playersJson, PhoneControlApi.PlayerListType
                    ) ?: emptyList()
                else emptyList()
                _audio.value = _audio.value.copy(players = newPlayers)
                // Starts or stops the ticker at once for this list; the init collector would also
                // react to the same change.
                if (newPlayers.any { it.state == "playing" }) startTicker() else stopTicker()
                // Clear selection if the selected player disappeared
                val selId = _selectedPlayerId.value
                // Keeps selectedPlayerId pointing only at a player that exists in the latest list.
                if (selId != null && newPlayers.none { it.id == selId }) {
                    _selectedPlayerId.value = null
                }
            }
            "audio.masterVolumeChanged" -> {
                // The whole event payload is parsed as the MasterVolume, replacing both value and
                // mute.
                val vol = gson.fromJson(data, MasterVolume::class.java)
                _audio.value = _audio.value.copy(master = vol)
            }
            "audio.mixersChanged" -> {
                val mixersJson = data.asJsonObject.get("mixers")
                // Same null handling as players: a missing or null "mixers" key empties the mixer
                // list.
                val newMixers = if (mixersJson != null && !mixersJson.isJsonNull)
                    gson.fromJson<List<MixerItem>>(
                        mixersJson, PhoneControlApi.MixerListType
                    ) ?: emptyList()
                else emptyList()
                _audio.value = _audio.value.copy(mixers = newMixers)
            }
            "audio.outputDevicesChanged" -> {
                // The payload is parsed as a full DevicesResult, so it also replaces the default
                // device id.
                val devices = gson.fromJson(data, DevicesResult::class.java)
                _audio.value = _audio.value.copy(outputDevices = devices)
            }
            "audio.inputDevicesChanged" -> {
                val devices = gson.fromJson(data, DevicesResult::class.java)
                _audio.value = _audio.value.copy(inputDevices = devices)
            }
            "media.seekFailed" -> {
                Log.w("AudioVM", "seekFailed event received")
                // Holds a fixed key rather than display text; it stays set until consumeSeekFailed
                // clears it.
                _seekFailedMsg.value = "seek_failed"
            }
        }
    }

    // ── Player selection ──────────────────────────────────────────────────────
    private val _selectedPlayerId = MutableStateFlow<String?>(null)
    val selectedPlayerId: StateFlow<String?> = _selectedPlayerId.asStateFlow()

    /**
     * Passing null clears the selection; the id is not checked against the players list here.
     */
    fun selectPlayer(id: String?) { _selectedPlayerId.value = id }

    // ── Media commands (optimistic UI + rollback on error) ────────────────────
    fun mediaPlay(id: String) {
        val t = SystemClock.elapsedRealtime()
        // Null when the player is not in the list; then no rollback is possible on failure.
        val old = _audio.value.players.find { it.id == id }?.state
        // Optimistic change: the button shows "playing" before the PC confirms, and the ticker
        // starts through the init collector.
        _audio.update { s -> s.copy(players = s.players.map { p -> if (p.id == id) p.copy(state = "playing") else p }) }
        DiagLogger.log("D", "AudioVM", "mediaPlay TAP: id=$id ts=$t oldState=$old")
        connVM.launchCmd {
            try {
                connVM.api.mediaPlay(id)
            } catch (e: Exception) {
                // Restores the earlier state only for this player id and only if it was known
                // before the tap.
                old?.let { prev ->
                    _audio.update { s -> s.copy(players = s.players.map { p -> if (p.id == id) p.copy(state = prev) else p }) }
                }
                // Rethrown so the failure still leaves the block handed to launchCmd after the
                // rollback.
                throw e
            }
        }
    }

    fun mediaPause(id: String) {
        val t = SystemClock.elapsedRealtime()
        // Same optimistic pattern as mediaPlay, with "paused" as the shown state, which stops the
        // ticker if no other player is playing.
        val old = _audio.value.players.find { it.id == id }?.state
        _audio.update { s -> s.copy(players = s.players.map { p -> if (p.id == id) p.copy(state = "paused") else p }) }
        DiagLogger.log("D", "AudioVM", "mediaPause TAP: id=$id ts=$t oldState=$old")
        connVM.launchCmd {
            try {
                connVM.api.mediaPause(id)
            } catch (e: Exception) {
                old?.let { prev ->
                    _audio.update { s -> s.copy(players = s.players.map { p -> if (p.id == id) p.copy(state = prev) else p }) }
                }
                throw e
            }
        }
    }

    /**
     * No optimistic change: the new track comes with the next media.playersChanged event.
     */
    fun mediaNext(id: String) {
        val t = SystemClock.elapsedRealtime()
        DiagLogger.log("D", "AudioVM", "mediaNext TAP: id=$id ts=$t")
        connVM.launchCmd { connVM.api.mediaNext(id) }
    }

    fun mediaPrevious(id: String) {
        val t = SystemClock.elapsedRealtime()
        DiagLogger.log("D", "AudioVM", "mediaPrevious TAP: id=$id ts=$t")
        // Like mediaNext, the result is shown only when the PC reports the new player list.
        connVM.launchCmd { connVM.api.mediaPrevious(id) }
    }

    fun mediaStop(id: String) {
        val t = SystemClock.elapsedRealtime()
        val old = _audio.value.players.find { it.id == id }?.state
        // Setting "stopped" optimistically also stops the ticker when this was the only playing
        // player.
        _audio.update { s -> s.copy(players = s.players.map { p -> if (p.id == id) p.copy(state = "stopped") else p }) }
        DiagLogger.log("D", "AudioVM", "mediaStop TAP: id=$id ts=$t oldState=$old")
        connVM.launchCmd {
            try {
                connVM.api.mediaStop(id)
            } catch (e: Exception) {
                old?.let { prev ->
                    _audio.update { s -> s.copy(players = s.players.map { p -> if (p.id == id) p.copy(state = prev) else p }) }
                }
                throw e
            }
        }
    }

    /**
     * Runs on viewModelScope rather than launchCmd; when disconnected the call is silently
     * skipped.
     */
    fun mediaSetPosition(id: String, positionMs: Long, force: Boolean = false) {
        viewModelScope.launch {
            try {
                if (connVM.isConnected)
                    connVM.api.mediaSetPosition(id, positionMs, force)
            } catch (e: Exception) {
                Log.w("AudioVM", "setPosition failed: ${e.message}")
                // Only an error whose message contains "-32002" sets the seekDegraded flag, and
                // nothing here sets it back to false.
                if (e.message?.contains("-32002") == true) _seekDegraded.value = true
            }
        }
    }
    private val _seekDegraded = MutableStateFlow(false)
    val seekDegraded: StateFlow<Boolean> = _seekDegraded.asStateFlow()

    // ── Master volume ─────────────────────────────────────────────────────────
    fun setMasterVolume(value: Float) {
        // The local value is set as given, without clamping, before the command is sent.
        _audio.update { current -> current.copy(master = current.master.copy(value = value)) }
        connVM.launchCmd { connVM.api.setMasterVolume(value) }
    }

    fun adjustMasterVolume(delta: Float) {
        _audio.update { current ->
            val newVal = (current.master.value + delta).coerceIn(0f, 1f)
            current.copy(master = current.master.copy(value = newVal))
        }
        connVM.launchCmd { connVM.api.adjustMasterVolume(delta) }
    }

    fun setMuted(muted: Boolean) {
        // Only the muted flag changes; the stored volume value stays as it was.
        _audio.update { current -> current.copy(master = current.master.copy(muted = muted)) }
        connVM.launchCmd { connVM.api.setMuted(muted) }
    }

    // ── App mixers ────────────────────────────────────────────────────────────
    fun setMixerVolume(id: String, value: Float) {
        try {
            // The slider's value is always shown locally, even when the command below is
            // throttled.
            _audio.value = _audio.value.copy(mixers = _audio.value.mixers.map { m -> if (m.id == id) m.copy(volume = value) else m })
        } catch (e: Exception) {
            Log.e("AudioVM", "setMixerVolume state update failed: ${e.message}")
            return
        }
        // Leading-edge throttle: send at most once per MIXER_THROTTLE_MS; the final value is sent by setMixerVolumeFinished
        lastMixerValue[id] = value
        val now  = SystemClock.elapsedRealtime()
        val last = lastMixerSent[id] ?: 0L
        // Example with 300 ms: moves at t=1000, 1200 and 1350 send at 1000 and 1350; the 1200
        // value is only stored.
        if (now - last >= MIXER_THROTTLE_MS) {
            lastMixerSent[id] = now
            DiagLogger.log(
                "D", "AudioVM", "setMixerVolume SEND: id=$id vol=${"%.3f".format(value)}")
            connVM.launchCmd { connVM.api.setMixerVolume(id, value) }
        }
    }

    fun setMixerVolumeFinished(id: String) {
        // Returns without sending if this mixer never got a value through setMixerVolume.
        val v = lastMixerValue[id] ?: return
        // Updating the send time means a slider move within 300 ms after release is throttled.
        lastMixerSent[id] = SystemClock.elapsedRealtime()
        DiagLogger.log(
            "D", "AudioVM", "setMixerVolumeFinished SEND: id=$id vol=${"%.3f".format(v)}")
        connVM.launchCmd { connVM.api.setMixerVolume(id, v) }
    }

    fun setMixerMuted(id: String, muted: Boolean) {
        // Optimistic update; a failure here is logged and the command is skipped
        try {
            // Only the mixer with a matching id changes; an unknown id leaves the list as it was,
            // but the command is still sent.
            _audio.value = _audio.value.copy(mixers = _audio.value.mixers.map { mi -> if (mi.id == id) mi.copy(muted = muted) else mi })
        } catch (e: Exception) {
            Log.e("AudioVM", "setMixerMuted state update failed: ${e.message}")
            return
        }
        connVM.launchCmd { connVM.api.setMixerMuted(id, muted) }
    }

    // ── Device lists ──────────────────────────────────────────────────────────
    fun setDeviceVolume(id: String, value: Float) {
        // The id is matched in both output and input lists, so whichever list holds the device
        // gets the new volume.
        _audio.update { s -> s.copy(
            outputDevices = s.outputDevices.copy(devices = s.outputDevices.devices.map { d -> if (d.id == id) d.copy(volume = value) else d }),
            inputDevices  = s.inputDevices.copy(devices  = s.inputDevices.devices.map  { d -> if (d.id == id) d.copy(volume = value) else d })
        )}
        connVM.launchCmd { connVM.api.setDeviceVolume(id, value) }
    }

    fun setDeviceMuted(id: String, muted: Boolean) {
        // Same two-list match as setDeviceVolume, for the mute flag.
        _audio.update { s -> s.copy(
            outputDevices = s.outputDevices.copy(devices = s.outputDevices.devices.map { d -> if (d.id == id) d.copy(muted = muted) else d }),
            inputDevices  = s.inputDevices.copy(devices  = s.inputDevices.devices.map  { d -> if (d.id == id) d.copy(muted = muted) else d })
        )}
        connVM.launchCmd { connVM.api.setDeviceMuted(id, muted) }
    }

    fun setDefaultOutput(id: String) {
        // The previous default is read before the call so the snack can offer undo back to it.
        val old = _audio.value.outputDevices.defaultId
        // Falls back to the raw id as the display name if the device is not in the list.
        val name = _audio.value.outputDevices.devices.find { it.id == id }?.name ?: id
        // No optimistic change here; the snack is emitted only after the call succeeds, and the
        // list updates through the outputDevicesChanged event.
        connVM.launchCmd {
            connVM.api.setDefaultOutputDevice(id)
            emitDefaultSnack(old, id, name, isInput = false)
        }
    }

    fun setDefaultInput(id: String) {
        // Same undo capture as setDefaultOutput, for the input list.
        val old = _audio.value.inputDevices.defaultId
        val name = _audio.value.inputDevices.devices.find { it.id == id }?.name ?: id
        connVM.launchCmd {
            connVM.api.setDefaultInputDevice(id)
            emitDefaultSnack(old, id, name, isInput = true)
        }
    }

    /**
     * Picks the input or output message, filled with the device name.
     */
    private fun emitDefaultSnack(prevId: String?, newId: String, deviceName: String, isInput: Boolean) {
        val resId = if (isInput) R.string.devices_set_default_input_snack
                    else         R.string.devices_set_default_output_snack
        val msg = app.getString(resId, deviceName)
        // Undo is offered only when there was a different earlier default; e.g. A to B offers undo
        // to A, while B to B or no earlier default gives a plain info snack.
        if (prevId != null && prevId != newId) {
            val undoLabel = app.getString(R.string.action_undo)
            connVM.emitUiEvent(UiEvent.Action(msg, undoLabel) {
                // The undo runs a normal set-default call, so it emits its own snack offering undo
                // back again.
                if (isInput) setDefaultInput(prevId) else setDefaultOutput(prevId)
            })
        } else {
            connVM.emitUiEvent(UiEvent.Info(msg))
        }
    }

    // ── App-to-output routing ─────────────────────────────────────────────────
    // Revert the optimistic routing update for a single mixer entry.
    private fun rollbackAppRouting(pidStr: String, flow: String, oldDeviceId: String?) {
        // A flow of "render" restores the output route; any other flow restores the input route.
        _audio.update { s ->
            s.copy(mixers = s.mixers.map { m ->
                if (m.id != pidStr) m
                else if (flow == "render") m.copy(routedOutputDeviceId = oldDeviceId)
                else m.copy(routedInputDeviceId = oldDeviceId)
            })
        }
    }

    /**
     * Mixer ids are the process id as a string, so pid is converted once for matching.
     */
    fun setAppDevice(pid: Int, deviceId: String, flow: String) {
        val pidStr    = pid.toString()
        // Routed device before the change, used for rollback
        val oldRouted = _audio.value.mixers.find { it.id == pidStr }
            ?.let { if (flow == "render") it.routedOutputDeviceId else it.routedInputDeviceId }
        // Optimistic route change, shown before the PC confirms.
        _audio.update { s ->
            s.copy(mixers = s.mixers.map { m ->
                if (m.id != pidStr) m
                else if (flow == "render") m.copy(routedOutputDeviceId = deviceId)
                else m.copy(routedInputDeviceId = deviceId)
            })
        }
        // Uses viewModelScope directly so this method can roll back and report the error itself.
        viewModelScope.launch {
            try {
                connVM.api.setAppDevice(pid, deviceId, flow)
            } catch (e: Exception) {
                // The state is rolled back at once; the error event's action runs the same
                // rollback again.
                rollbackAppRouting(pidStr, flow, oldRouted)
                connVM.emitUiEvent(UiEvent.Error(
                    e.message ?: "Routing fehlgeschlagen",
                    app.getString(R.string.action_undo)
                ) { rollbackAppRouting(pidStr, flow, oldRouted) })
            }
        }
    }

    fun clearAppDevice(pid: Int, flow: String) {
        // Same setup as setAppDevice, except the route is cleared to null instead of set.
        val pidStr    = pid.toString()
        // Routed device before the change, used for rollback
        val oldRouted = _audio.value.mixers.find { it.id == pidStr }
            ?.let { if (flow == "render") it.routedOutputDeviceId else it.routedInputDeviceId }
        _audio.update { s ->
            s.copy(mixers = s.mixers.map { m ->
                if (m.id != pidStr) m
                else if (flow == "render") m.copy(routedOutputDeviceId = null)
                else m.copy(routedInputDeviceId = null)
            })
        }
        viewModelScope.launch {
            try {
                // On success the route stays null locally until a mixer event brings the PC's
                // view.
                connVM.api.clearAppDevice(pid, flow)
            } catch (e: Exception) {
                rollbackAppRouting(pidStr, flow, oldRouted)
                connVM.emitUiEvent(UiEvent.Error(
                    e.message ?: "Routing zurücksetzen fehlgeschlagen",
                    app.getString(R.string.action_undo)
                ) { rollbackAppRouting(pidStr, flow, oldRouted) })
            }
        }
    }

    // ── Presets ───────────────────────────────────────────────────────────────
    fun loadPresets() {
        // Runs on its own coroutine, so callers such as savePreset return before the list is
        // updated.
        viewModelScope.launch {
            try {
                val result = connVM.api.listPresets()
                // A missing "presets" array yields an empty list. A non-string element throws and
                // empties the list.
                val arr = result.getAsJsonArray("presets") ?: JsonArray()
                // Keeps the server's order; e.g. ["A","B"] becomes listOf("A","B").
                _presets.value = (0 until arr.size()).map { arr[it].asString }
            } catch (_: Exception) {
                // Any failure, including the list call itself, leaves an empty preset list.
                _presets.value = emptyList()
            }
        }
    }

    fun applyPreset(name: String) {
        connVM.launchCmd {
            // The refresh runs only after applyPreset succeeds, and reloads all audio state
            // because a preset can change many values.
            connVM.api.applyPreset(name)
            refresh {}
        }
    }

    fun savePreset(name: String) {
        connVM.launchCmd {
            // The list is reloaded from the PC after saving rather than adding the name locally,
            // so duplicates follow the server's list.
            connVM.api.savePreset(name)
            loadPresets()
        }
    }

    fun deletePreset(name: String) {
        connVM.launchCmd {
            // As with savePreset, the removal shows only after the reload returns.
            connVM.api.deletePreset(name)
            loadPresets()
        }
    }
}
