package de.allelin.app.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import de.allelin.app.App
import de.allelin.app.R
import de.allelin.app.diag.DiagLogger
import de.allelin.app.model.ServerEntry
import de.allelin.app.model.ServerInfo
import de.allelin.app.net.PhoneControlApi
import de.allelin.app.net.WoleClient
import de.allelin.app.net.WsClient
import de.allelin.app.net.WsException
import de.allelin.app.state.ConnectionState
import de.allelin.app.widget.MuteWidgetProvider
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the WebSocket lifecycle and the pairing/auth handshake, and exposes a
 * single PhoneControlApi instance.
 *
 * Use [launchCmd] for fire-and-forget control actions.
 */
class ConnectionViewModel(app: Application) : AndroidViewModel(app) {

    private val container = (app as App).container
    private val gson = container.gson
    val pairing = container.pairingManager
    val discovery = container.discovery

    private val ws = WsClient(gson)
    val api = PhoneControlApi(ws, gson)

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState = _connectionState.asStateFlow()

    private val _pairingError = MutableStateFlow<String?>(null)
    val pairingError = _pairingError.asStateFlow()

    private val _wakeState = MutableStateFlow<WakeState>(WakeState.Idle)
    val wakeState = _wakeState.asStateFlow()

    sealed class WakeState {
        data object Idle : WakeState()
        data object Sending : WakeState()
        data object Waiting : WakeState()
        data class Failed(val reason: String) : WakeState()
    }

    private val woleClient = WoleClient()

    /**
     * Sends a Wake-on-LAN request to the paired gateway. Returns false if no
     * gateway is paired or a wake request is already in progress.
     */
    fun wakePc(): Boolean {
        val gateway = pairing.getWole() ?: return false
        val current = _wakeState.value
        // Idle and Failed both allow a new request. Only an in-flight or waiting wake blocks one.
        if (current is WakeState.Sending || current is WakeState.Waiting) return false

        _wakeState.value = WakeState.Sending

        viewModelScope.launch {
            val ctx = getApplication<App>()
            when (val wakeResult = woleClient.wake(gateway)) {
                is WoleClient.WakeResult.Ok -> {
                    _wakeState.value = WakeState.Waiting
                    // After a timeout, reset to Idle.
                    delay(300_000) // 5 min timeout
                    // If resetWakeState() ran during the delay, the state is no longer Waiting and
                    // is left alone.
                    if (_wakeState.value is WakeState.Waiting) {
                        _wakeState.value = WakeState.Idle
                    }
                }
                is WoleClient.WakeResult.AuthFailed -> {
                    _wakeState.value = WakeState.Failed(ctx.getString(R.string.wake_err_auth))
                }
                is WoleClient.WakeResult.RateLimited -> {
                    _wakeState.value = WakeState.Failed(ctx.getString(R.string.wake_err_rate))
                }
                is WoleClient.WakeResult.ServerError -> {
                    _wakeState.value = WakeState.Failed(ctx.getString(R.string.wake_err_server, wakeResult.code))
                }
                is WoleClient.WakeResult.Unreachable -> {
                    _wakeState.value = WakeState.Failed(ctx.getString(R.string.wake_err_network))
                }
            }
        }
        return true
    }

    fun resetWakeState() {
        _wakeState.value = WakeState.Idle
    }

    /**
     * tryEmit never suspends. Events are dropped when nobody collects, or when the 8-slot buffer
     * is full.
     */
    fun emitUiEvent(event: UiEvent) { _uiEvents.tryEmit(event) }

    // Event consumer for pushed server events
    var eventHandler: ((String, JsonElement) -> Unit)? = null
    // Called after every successful auth
    var onAuthenticatedCallback: (() -> Unit)? = null
    // References to the audio/system VMs
    var audioVM: AudioViewModel? = null
    var systemVM: SystemViewModel? = null

    val isConnected: Boolean
        get() = _connectionState.value is ConnectionState.Connected

    private var currentServer: ServerEntry? = null
    private var authJob: Job? = null

    private val _uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    val uiEvents: SharedFlow<UiEvent> = _uiEvents

    /**
     * This block calls connect(), so the state flows it writes must stay declared above it.
     */
    init {
        ws.listener = object : WsClient.Listener {
            override fun onConnected() {
                // A fresh connect cancels any handshake still running, so two auth attempts never
                // race to set the state.
                authJob?.cancel()
                authJob = viewModelScope.launch { authenticate() }
            }
            override fun onDisconnected(code: Int, reason: String) {
                // Only downgrade if we were actually connected/connecting. Avoid
                // overwriting a PairingNeeded state.
                val s = _connectionState.value
                // Disconnected and PairingNeeded are left unchanged here.
                if (s is ConnectionState.Connected || s is ConnectionState.Connecting) {
                    _connectionState.value = ConnectionState.Disconnected
                }
            }
            override fun onEvent(name: String, data: JsonElement) {
                // Handler exceptions are logged with the full stack trace and are not rethrown
                // into the WsClient callback.
                try {
                    eventHandler?.invoke(name, data)
                } catch (e: Exception) {
                    Log.e("ConnVM", "[DIAG] handleEvent THREW for '$name': ${e.javaClass.name}: ${e.message}")
                    val sw = StringWriter()
                    e.printStackTrace(PrintWriter(sw))
                    DiagLogger.log("E", "ConnVM", "handleEvent THREW for '$name': ${e.javaClass.name}: ${e.message}\n$sw")
                }
            }
        }

        // Try last server automatically.
        val last = pairing.getLastServer()
        if (last != null) {
            connect(last)
        }

        // Widget-Heartbeat: schreibt alle 60s den Sync-Timestamp -- aber NUR
        // wenn wirklich eine Verbindung besteht. Bei Verbindungsverlust bleibt
        // Sync stehen.
        viewModelScope.launch {
            while (isActive) {
                // Checked right away and then every HEARTBEAT_MS; while not Connected, the sync
                // timestamp stays at its last value.
                if (_connectionState.value is ConnectionState.Connected) {
                    MuteWidgetProvider.saveLastSync(getApplication())
                }
                delay(HEARTBEAT_MS)
            }
        }
    }

    /**
     * Persisted so that the next start reconnects to this server automatically from init.
     */
    fun connect(server: ServerEntry) {
        currentServer = server
        pairing.setLastServer(server)
        _pairingError.value = null
        _connectionState.value = ConnectionState.Connecting
        ws.connect(server.wsUrl(), autoReconnect = true)
    }

    fun reconnect() {
        // After disconnect() there is no current server; the last one is reconnected then.
        val s = currentServer ?: pairing.getLastServer() ?: return
        // The old socket is closed before connect() opens a new one to the same server.
        ws.disconnect()
        connect(s)
    }

    fun disconnect() {
        ws.disconnect()
        // With no current server, authenticate(), submitPairingCode() and deleteToken() all
        // return early.
        currentServer = null
        _connectionState.value = ConnectionState.Disconnected
    }

    fun currentServer(): ServerEntry? = currentServer

    /** Pair the current server with a pairing code. */
    fun submitPairingCode(code: String) {
        val s = currentServer ?: return
        viewModelScope.launch {
            _pairingError.value = null
            // Wait briefly for the WebSocket to come up if it isn't already.
            if (!ws.connected) {
                connect(s)
                // Polls every 100 ms for up to 10 s. ok is null on timeout.
                val ok = withTimeoutOrNull(10_000) {
                    while (!ws.connected) {
                        delay(100)
                    }
                    true
                }
                if (ok != true) {
                    _pairingError.value = "Keine Verbindung zum Server"
                    return@launch
                }
            }
            try {
                val result = api.pairing(code)
                // Without a token, the session still authenticates, but nothing is stored for the
                // next connect.
                val token = result.get("token")?.asString
                if (token != null) {
                    pairing.saveToken(s.key, token)
                }
                onAuthenticated(s, result)
            } catch (e: WsException) {
                // Every WsException is reported as a bad code, whatever its error code.
                _pairingError.value = "Code ungültig oder abgelaufen"
            } catch (e: Exception) {
                _pairingError.value = e.message ?: "Fehler beim Pairing"
            }
        }
    }

    /** Forget the stored token and reconnect. */
    fun deleteToken() {
        val s = currentServer ?: return
        pairing.deleteToken(s.key)
        ws.disconnect()
        connect(s)
    }

    /** Manually add a server and connect to it. */
    fun addServer(host: String, port: Int) {
        val h = host.trim()
        if (h.isEmpty()) return
        // Out-of-range ports are clamped, for example 0 becomes 1 and 70000 becomes 65535.
        val entry = ServerEntry(h, port.coerceIn(1, 65535))
        pairing.addServer(entry)
        connect(entry)
    }

    fun removeServer(entry: ServerEntry) {
        pairing.removeServer(entry)
        // Servers are matched by key, so a different instance with the same key still disconnects.
        if (currentServer?.key == entry.key) {
            disconnect()
        }
    }

    /** Authenticate with stored token; falls back to PairingNeeded. */
    private suspend fun authenticate() {
        val s = currentServer ?: return
        val token = pairing.getToken(s.key)
        // Without a stored token the server is never asked, and pairing is requested directly.
        if (token == null) {
            _connectionState.value = ConnectionState.PairingNeeded(s)
            return
        }
        try {
            val result = api.auth(token)
            onAuthenticated(s, result)
        } catch (e: WsException) {
            // Stored token no longer valid — ask for pairing
            if (e.code == -32000) {
                _connectionState.value = ConnectionState.PairingNeeded(s)
            } else {
                _connectionState.value = ConnectionState.Disconnected
            }
        }
    }

    private suspend fun onAuthenticated(server: ServerEntry, result: JsonObject) {
        // A missing or JSON-null "server" field yields null info.
        val info = result.get("server")?.takeIf { !it.isJsonNull }?.let {
            gson.fromJson(it, ServerInfo::class.java)
        }
        // The state is Connected before the callback runs, so the callback already sees
        // isConnected as true.
        _connectionState.value = ConnectionState.Connected(server, info)
        onAuthenticatedCallback?.invoke()
    }

    /**
     * Fire-and-forget command. Failures emit a [UiEvent.Error].
     *
     * If the WebSocket is not connected the call is skipped and an error is
     * emitted immediately.
     */
    fun launchCmd(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                // Checked before running the block, so commands never go out on a closed socket.
                if (!ws.connected) {
                    DiagLogger.log("W", "ConnVM", "launchCmd SKIPPED: not connected")
                    _uiEvents.tryEmit(UiEvent.Error(getApplication<Application>().getString(R.string.widget_error_unreachable)))
                    return@launch
                }
                block()
            } catch (e: Exception) {
                Log.w("ConnVM", "launchCmd failed: ${e.javaClass.simpleName}: ${e.message}")
                DiagLogger.log("W", "ConnVM", "launchCmd failed: ${e.javaClass.simpleName}: ${e.message}")
                val msg = e.message ?: "Unbekannter Fehler"
                _uiEvents.tryEmit(UiEvent.Error(msg))
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the socket so it does not outlive the view model.
        ws.disconnect()
    }

    private companion object {
        const val HEARTBEAT_MS = 60_000L
    }
}
