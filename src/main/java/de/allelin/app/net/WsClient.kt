package de.allelin.app.net

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import de.allelin.app.diag.DiagLogger

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Persistente WebSocket-Verbindung.
 *
 * - Ein OkHttp-Client (geteilt)
 * - Request/Response per ID + CompletableDeferred
 * - Event-Push
 * - Auto-Reconnect (1s→30s Backoff) + 15s-Ping
 */
class WsClient(private val gson: Gson) {

    /**
     * Callbacks run on OkHttp threads, except onDisconnected for an invalid URL, which runs on the
     * caller of connect().
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(code: Int, reason: String)
        fun onEvent(name: String, data: JsonElement)
    }

    @Volatile var listener: Listener? = null

    // autoReconnect & url werden von OkHttp-Callback-Threads und Aufrufer-Threads gelesen.
    @Volatile private var autoReconnect = false
    @Volatile private var url: String? = null
    private var reconnectJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var webSocket: WebSocket? = null
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonElement>>()
    /**
     * Ids start at 1 and each request() takes a new one.
     */
    private val idCounter = AtomicLong(1)

    /**
     * Generation-ID: wird bei jedem connect()/disconnect() erhöht.
     * OkHttp-Callbacks prüfen ihre gen-Zahl — veraltete Callbacks alter Verbindungen
     * werden ignoriert statt handleDisconnect() zu triggern.
     *
     * AtomicLong statt @Volatile Long: inkrementierteOperationen sind nicht atomar
     * bei @Volatile — AtomicLong.incrementAndGet() ist atomar und thread-safe.
     * Das verhindert Lost-Updates wenn connect()/disconnect() von verschiedenen
     * Threads nebenläufig aufgerufen werden.
     */
    private val generation = AtomicLong(0)

    /**
     * Timestamp des letzten erfolgreichen Verbindungsaufbaus.
     * Zeigt ob die Verbindung "stabil" war (>30s), um den Backoff zurückzusetzen.
     */
    internal var connectedAtMs: Long = 0L

    @Volatile
    var connected: Boolean = false
        private set

    /** Reconnect-Backoff in ms (1s → 30s Max). */
    private var backoffMs = BACKOFF_RESET_MS

    fun connect(url: String, autoReconnect: Boolean = false) {
        // ws:/wss: in http:/https: umwandeln, damit die URL geprüft werden kann
        val wsUrl = when {
            // The rewrite is only for the validity check; the stored url keeps its ws:/wss: form,
            // which OkHttp's Request builder accepts.
            url.startsWith("ws:", ignoreCase = true) -> "http:" + url.substring(3)
            url.startsWith("wss:", ignoreCase = true) -> "https:" + url.substring(4)
            else -> url
        }

        // Generation erhöhen → alle laufenden Callbacks alter Verbindungen sind jetzt veraltet
        val gen = generation.incrementAndGet()

        reconnectJob?.cancel()
        reconnectJob = null
        stopPing()   // ping job nicht migrieren – wird in startPing() neu erstellt

        // close() queues a close frame and cancel() then drops the connection without waiting for
        // the peer.
        webSocket?.let {
            // Generation ist bereits erhöht, damit Callbacks der alten Verbindung
            // als veraltet erkannt werden.
            try { it.close(1000, "reconnect") } catch (_: Throwable) {}
            it.cancel()
        }
        webSocket = null
        connected = false

        // URL-Validierung: vorab prüfen statt Crash
        if (wsUrl.toHttpUrlOrNull() == null) {
            DiagLogger.log("E", "WsClient", "connect: ungültige URL: $url")
            failPending("Ungültige URL")
            // On this path url and autoReconnect keep their previous values and no reconnect is
            // scheduled.
            listener?.onDisconnected(-1, "Ungültige URL")
            return
        }

        // The old socket's callbacks are ignored from here on, so its waiting requests end now.
        failPending("Nicht verbunden")
        this.url = url
        this.autoReconnect = autoReconnect

        attemptConnect(gen)
    }

    fun disconnect() {
        autoReconnect = false
        // Generation erhöhen → alle Callbacks der soeben geschlossenen Verbindung
        // werden als veraltet erkannt und ignoriert.
        generation.incrementAndGet()
        reconnectJob?.cancel()
        reconnectJob = null
        stopPing()
        webSocket?.let {
            try { it.close(1000, "client disconnect") } catch (_: Throwable) {}
            it.cancel()
        }
        webSocket = null
        connected = false
        failPending("Nicht verbunden")
    }

    fun destroy() {
        disconnect()
        // Cancelling the scope also stops any ping or reconnect job, and nothing launched in it
        // later will run.
        scope.cancel()
    }

    /** Request/Response mit Timeout. Wirft [WsException] bei Fehler. */
    suspend fun request(method: String, params: JsonObject = JsonObject()): JsonObject {
        if (!connected) throw WsException(null, "Nicht verbunden")
        val id = idCounter.getAndIncrement().toInt()
        val deferred = CompletableDeferred<JsonElement>()
        pending[id] = deferred
        try {
            // Erneut prüfen (handleDisconnect() hat `pending` evtl. zwischen check & insert geleert)
            // → vermeidet 15-s-Timeout-Hänger während Reconnect.
            if (!connected) throw WsException(null, "Nicht verbunden")
            val req = JsonObject().apply {
                addProperty("id", id)
                addProperty("method", method)
                add("params", params)
            }
            // send() returns false when the socket is closing or gone, and a null socket gives
            // false as well; either way the request fails at once instead of waiting 15 s.
            if (webSocket?.send(gson.toJson(req)) != true) {
                throw WsException(null, "Senden fehlgeschlagen")
            }
            val result = try {
                // A timeout surfaces as a non-WsException and is rewrapped below; a WsException
                // from failPending() or an error response passes through unchanged.
                withTimeout(15_000) { deferred.await() }
            } catch (e: WsException) {
                throw e
            } catch (e: Exception) {
                throw WsException(null, e.message ?: "Timeout")
            }
            return (result as? JsonObject) ?: JsonObject()
        } finally {
            // Runs on every path, including send failure and timeout, so no entry stays in pending
            // after the call returns.
            pending.remove(id)
        }
    }

    /** Fire-and-forget. */
    fun sendRaw(method: String, params: JsonObject = JsonObject()): Boolean {
        // The message has no id, so no response is awaited or matched.
        if (!connected) return false
        val msg = JsonObject().apply {
            addProperty("method", method)
            add("params", params)
        }
        return webSocket?.send(gson.toJson(msg)) == true
    }

    private fun attemptConnect(gen: Long) {
        val u = url ?: return
        val req = Request.Builder().url(u).build()

        // Use shared OkHttpClient (allows connection pooling and reuse)
        webSocket = sharedClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (gen != generation.get()) {
                    // Veraltetes Open-Event: Verbindung wurde inzwischen abgebrochen/neu gestartet.
                    return
                }
                // connected is set before startPing() and the listener call, so requests made from
                // onConnected() pass the connected check.
                connected = true
                connectedAtMs = System.currentTimeMillis()
                android.util.Log.d("WsClient", "[DIAG] onOpen: gen=$gen")
                DiagLogger.log("D", "WsClient", "onOpen: gen=$gen")
                startPing()
                listener?.onConnected()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen != generation.get()) {
                    // Nachrichten von abgelösten Verbindungen ignorieren.
                    return
                }
                handleMessage(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != generation.get()) {
                    // Veraltetes Closing-Event (alte Verbindung wird geschlossen).
                    return
                }
                // Answers the peer's close frame so the handshake finishes and onClosed fires,
                // which then runs handleDisconnect().
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != generation.get()) {
                    // Veraltetes Closed-Event: Die Verbindung wurde inzwischen neu gestartet.
                    return
                }
                android.util.Log.w("WsClient", "[DIAG] onClosed: code=$code reason='$reason' gen=$gen")
                DiagLogger.log("W", "WsClient", "onClosed: code=$code reason='$reason' gen=$gen")
                handleDisconnect(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (gen != generation.get()) {
                    // Veraltetes Failure-Event: Die Verbindung wurde inzwischen neu gestartet.
                    return
                }
                // Full stacktrace for diagnosis
                val sw = java.io.StringWriter()
                t.printStackTrace(java.io.PrintWriter(sw))
                android.util.Log.e("WsClient", "[DIAG] onFailure: ${t.javaClass.name}: ${t.message}\n$sw")
                DiagLogger.log("E", "WsClient", "onFailure: ${t.javaClass.name}: ${t.message}\n$sw")
                // Failures use code -1, the same code used for an invalid URL in connect().
                handleDisconnect(-1, "${t.javaClass.simpleName}: ${t.message}")
            }
        })
    }

    /** Vereinheitlichte Ab-Handlung für `onClosed` + `onFailure`. */
    private fun handleDisconnect(code: Int, reason: String) {
        connected = false
        stopPing()
        failPending(reason)
        listener?.onDisconnected(code, reason)
        // disconnect() clears autoReconnect first, so a manual disconnect never leads here to a
        // reconnect.
        if (autoReconnect) scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // Only one reconnect may be waiting; repeated disconnects while it is pending do not stack
        // delays.
        if (reconnectJob?.isActive == true) return
        // Captures the generation at the time of scheduling and passes the same value to
        // attemptConnect(), so the new socket's callbacks still match the current generation.
        val gen = generation.get()
        val wait = backoffMs
        reconnectJob = scope.launch {
            delay(wait.toLong())
            // Wenn inzwischen disconnect()/connect() aufgerufen wurde: Generation hat sich
            // geändert — nicht reconnecten, der Job ist veraltet.
            if (gen != generation.get()) return@launch
            // The delay uses the value read before doubling, so waits run 1 s, 2 s, 4 s, 8 s, 16
            // s, then 30 s from then on (32 000 is capped to 30 000).
            backoffMs = (backoffMs * 2).coerceAtMost(30_000)
            attemptConnect(gen)
        }
    }

    private var pingJob: Job? = null

    companion object {
        /**
         * A read timeout of 0 means no read timeout, so an idle socket is not closed by OkHttp;
         * the 15 s ping keeps traffic flowing.
         */
        internal val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        /** Nach dieser Verbindungsdauer gilt die Verbindung als stabil (Backoff-Reset). */
        private const val STABLE_THRESHOLD_MS = 30_000L
        private const val BACKOFF_RESET_MS = 1_000
    }

    private fun startPing() {
        stopPing()
        // Ping-Schleife: erster nach 15s, dann alle 15s.
        pingJob = scope.launch {
            while (isActive) {
                delay(15_000)
                if (connected) {
                    // Backoff nur zurücksetzen wenn die Verbindung "stabil" war (>30s),
                    // sonst startet ein Verbindungsabbruch kurz nach Connect immer bei
                    // 1s → schneller Reconnect-Loop ohne Backoff.
                    val uptime = System.currentTimeMillis() - connectedAtMs
                    // Checked only on ping ticks, so the reset happens at the first tick after 30
                    // s of uptime, not the moment the threshold passes.
                    if (uptime > STABLE_THRESHOLD_MS && backoffMs != BACKOFF_RESET_MS) {
                        backoffMs = BACKOFF_RESET_MS
                    }
                    val ping = JsonObject().apply { addProperty("method", "ping") }
                    webSocket?.send(gson.toJson(ping))
                }
            }
        }
    }

    private fun stopPing() {
        pingJob?.cancel()
        pingJob = null
    }

    /**
     * Completes every waiting request with the same reason; their own finally blocks then find the
     * entry already gone.
     */
    private fun failPending(reason: String) {
        pending.values.forEach { it.completeExceptionally(WsException(null, reason)) }
        pending.clear()
    }

    private fun handleMessage(text: String) {
        val obj = try { gson.fromJson(text, JsonObject::class.java) } catch (e: Exception) {
            android.util.Log.e("WsClient", "[DIAG] handleMessage PARSE ERROR: ${e.javaClass.name}: ${e.message} text=${text.take(200)}")
            DiagLogger.log("E", "WsClient", "handleMessage PARSE ERROR: ${e.javaClass.name}: ${e.message} text=${text.take(200)}")
            return
        } ?: return

        // Event (CRITICAL: Must NOT hit the response branch)
        if (obj.has("event")) {
            // Events return before the id check, so a message carrying both "event" and "id" never
            // completes a pending request.
            val name = obj["event"]?.asString ?: return
            android.util.Log.d("WsClient", "[DIAG] EVENT received: $name")
            DiagLogger.log("D", "WsClient", "EVENT received: $name")
            // Keeps an exception from the listener inside handleMessage, so it cannot escape into
            // the socket callback.
            try {
                listener?.onEvent(name, obj["data"] ?: JsonObject())
            } catch (e: Exception) {
                android.util.Log.e("WsClient", "[DIAG] onEvent THREW for '$name': ${e.javaClass.name}: ${e.message}")
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                android.util.Log.e("WsClient", "[DIAG] StackTrace:\n$sw")
                DiagLogger.log("E", "WsClient", "onEvent THREW for '$name': ${e.javaClass.name}: ${e.message}\n$sw")
            }
            return  // CRITICAL: Events are NOT responses!
        }

        // Response (ONLY if "id" exists and is not null)
        val idEl = obj["id"] ?: return
        if (idEl.isJsonNull) return
        // A non-numeric id is ignored; ids are compared as Int because request() sends them as
        // Int.
        val id = try { idEl.asInt } catch (_: Exception) { return }
        // remove() ensures each deferred is completed at most once; a response that arrives after
        // its request timed out finds nothing and is dropped.
        val deferred = pending.remove(id) ?: return
        // An error field that is JSON null counts as absent, like a null id above.
        if (obj.has("error") && !obj["error"].isJsonNull) {
            val err = obj.getAsJsonObject("error") ?: JsonObject()
            val code = err["code"]?.asInt
            val msg  = err["message"]?.asString ?: "Fehler"
            android.util.Log.w("WsClient", "[DIAG] RESPONSE ERROR: id=$id code=$code msg=$msg")
            DiagLogger.log("W", "WsClient", "RESPONSE ERROR: id=$id code=$code msg=$msg")
            deferred.completeExceptionally(WsException(code, msg))
        } else {
            DiagLogger.log("D", "WsClient", "RESPONSE OK: id=$id")
            deferred.complete(obj["result"] ?: JsonObject())
        }
    }
}
