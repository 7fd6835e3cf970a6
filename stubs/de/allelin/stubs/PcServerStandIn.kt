// Stand-in for the PC server (the PhoneControl service on the PC): the WebSocket at /ws with
// pairing/auth, the JSON-RPC methods PhoneControlApi calls, pushed change events, and GET /shot,
// all computed from a small simulated PC. Listens on 127.0.0.1 only.
package de.allelin.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** An app in the PC's volume mixer; [id] is its process id as text, which the app relies on. */
data class Mixer(
    val id: String,
    val name: String,
    val volume: Float,
    val muted: Boolean,
    val active: Boolean,
    val routedOutputDeviceId: String? = null,
    val routedInputDeviceId: String? = null,
)

/** An output or input audio device. */
data class Device(val id: String, val name: String, val volume: Float, val muted: Boolean, val isDefault: Boolean)

/** A media player as the app reads it. */
data class Player(
    val id: String,
    val name: String,
    val title: String,
    val artist: String,
    val positionMs: Long,
    val durationMs: Long,
    val state: String,
    val album: String = "Probenraum",
)

/** An entry of the simulated process list. */
data class PcProcess(val pid: Int, val name: String, val cpu: Float, val ramMb: Long)

/** A power action or sleep timer, shaped like the app's PowerActionState / SleepTimerState. */
data class TimerState(
    val active: Boolean = false,
    val action: String? = null,
    val remainingSec: Long = 0,
    val totalSec: Long = 0,
    val endsAtMs: Long = 0,
    val serverTimeMs: Long = 0,
    val fired: Boolean = false,
)

/** A JSON-RPC error; an IllegalArgumentException, so a test's PC-side call sees a plain type. */
private class RpcError(val code: Int, message: String) : IllegalArgumentException(message)

/**
 * The PC server stand-in. State changes run under this object's lock and are pushed to every
 * authenticated session, whether the phone or a test (the `...FromPc` functions) made them.
 * The public state properties are immutable snapshots, readable from any thread.
 */
class PcServerStandIn(private val requestedPort: Int = 0) {

    val pairingCode: String = "%06d".format(SecureRandom().nextInt(1_000_000))

    /** The bound port, set by start(); MockWebServer's own getter would start the server. */
    @Volatile var port: Int = requestedPort
        private set

    @Volatile var masterVolume = 0.5f
        private set
    @Volatile var muted = false
        private set
    @Volatile var mixers = listOf(
        Mixer("1234", "Spotify", 0.8f, false, true),
        Mixer("2345", "Firefox", 0.6f, false, true),
        Mixer("3456", "Discord", 1.0f, false, false),
    )
        private set
    @Volatile var outputDevices = listOf(
        Device("out-speakers", "Lautsprecher", 0.7f, false, true),
        Device("out-headset", "Headset", 0.5f, false, false),
    )
        private set
    @Volatile var inputDevices = listOf(
        Device("in-mic", "Mikrofon", 0.8f, false, true),
        Device("in-headset", "Headset-Mikrofon", 0.6f, false, false),
    )
        private set
    @Volatile var processes = listOf(
        PcProcess(1234, "Spotify.exe", 3.5f, 210),
        PcProcess(2345, "firefox.exe", 12.0f, 940),
        PcProcess(3456, "Discord.exe", 1.2f, 320),
        PcProcess(4567, "explorer.exe", 0.8f, 95),
        PcProcess(5678, "Code.exe", 6.4f, 720),
    )
        private set
    @Volatile var presets = mapOf<String, Preset>()
        private set
    @Volatile var dnd = false
        private set
    @Volatile var inputActive = false
        private set
    @Volatile var cursor = SCREEN_W / 2 to SCREEN_H / 2
        private set
    @Volatile var mouseMoves = listOf<Pair<Int, Int>>()
        private set
    @Volatile var mouseButtons = listOf<Pair<String, Boolean>>()
        private set
    /** deltaY to deltaX. */
    @Volatile var mouseScrolls = listOf<Pair<Int, Int>>()
        private set
    /** "shutdown"/"restart" that ran, from system.* or the sleep timer. */
    @Volatile var firedPowerActions = listOf<String>()
        private set
    @Volatile var lockCount = 0
        private set
    @Volatile var sleepCount = 0
        private set
    @Volatile var findPcCount = 0
        private set

    val defaultOutput: String? get() = outputDevices.firstOrNull { it.isDefault }?.id
    val defaultInput: String? get() = inputDevices.firstOrNull { it.isDefault }?.id
    val players: List<Player> get() = synchronized(this) { listOf(player.snapshot()) }
    val powerAction: TimerState get() = synchronized(this) { power.live() }
    val sleepTimer: TimerState get() = synchronized(this) { timer.live() }
    val inputLevelSubscriptions: Set<String> get() = synchronized(this) { sessions.flatMap { it.levelIds }.toSet() }
    val authenticatedSessions: Int get() = synchronized(this) { sessions.count { it.authed } }

    private val server = MockWebServer()
    private val gson = GsonBuilder().serializeNulls().create()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "pc-stand-in").apply { isDaemon = true } }
    private val sessions = mutableSetOf<Session>()
    private val tokens = mutableSetOf<String>()
    @Volatile private var stopping = false
    private val player = PlayerSlot()
    /**
     * A power action or sleep timer that fires is only recorded here: shutdown and restart are
     * added to firedPowerActions and sleep raises sleepCount. Nothing on the machine is shut down,
     * restarted or put to sleep, unlike the PC server, which acts on the PC.
     */
    private val power = Countdown("system.powerActionChanged") { firedPowerActions += it }
    private val timer = Countdown("system.sleepTimerChanged") { action ->
        when (action) {
            "sleep" -> sleepCount++
            "shutdown" -> firedPowerActions += action
            else -> setPlayerStateFromPc(player.id, "stopped")
        }
    }

    fun start(): PcServerStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        port = server.port
        // runCatching: one exception would end a fixed-rate task for good.
        scheduler.scheduleAtFixedRate({ runCatching { pushInputLevels() } }, 500, 500, TimeUnit.MILLISECONDS)
        println("PAIRING CODE: $pairingCode")
        return this
    }

    fun stop() {
        // Refusing new upgrades first keeps a reconnecting app from holding shutdown() up.
        stopping = true
        scheduler.shutdownNow()
        synchronized(this) { sessions.toList() }.forEach { it.ws.close(1001, "Stand-in beendet") }
        val deadline = System.currentTimeMillis() + 2_000
        while (synchronized(this) { sessions.isNotEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // shutdown() waits up to 5 s for a silent peer and then throws; a teardown should not fail.
        runCatching { server.shutdown() }.onFailure { println("PcServerStandIn.stop: ${it.message}") }
    }

    // ── PC-side changes; the RPC handlers use them too, so both push alike ──
    @Synchronized
    fun setMasterFromPc(value: Float? = null, muted: Boolean? = null) {
        value?.let { masterVolume = it.coerceIn(0f, 1f) }
        muted?.let { this.muted = it }
        broadcast("audio.masterVolumeChanged", masterJson())
    }

    @Synchronized
    fun setMixerFromPc(id: String, volume: Float? = null, muted: Boolean? = null): Mixer = updateMixer(id) {
        it.copy(volume = volume?.coerceIn(0f, 1f) ?: it.volume, muted = muted ?: it.muted)
    }

    @Synchronized
    fun setDeviceFromPc(id: String, volume: Float? = null, muted: Boolean? = null): Device {
        updateDevices(isOutput(id)) { d ->
            if (d.id != id) d else d.copy(volume = volume?.coerceIn(0f, 1f) ?: d.volume, muted = muted ?: d.muted)
        }
        return (outputDevices + inputDevices).first { it.id == id }
    }

    @Synchronized
    fun setDefaultDeviceFromPc(id: String) = updateDevices(isOutput(id)) { it.copy(isDefault = it.id == id) }

    /** [state] is "playing", "paused" or "stopped". */
    @Synchronized
    fun setPlayerStateFromPc(id: String, state: String): Player = playerOp(id) { player.setState(state) }

    /** Runs a scheduled shutdown/restart now; false when none is scheduled. */
    @Synchronized
    fun firePowerActionNow(): Boolean = power.fire()

    /** Runs the sleep timer's action now; false when no timer runs. */
    @Synchronized
    fun fireSleepTimerNow(): Boolean = timer.fire()

    // ── Transport ──────────────────────────────────────────────────────────
    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when {
            url.encodedPath == "/ws" && !stopping && request.getHeader("Sec-WebSocket-Key") != null ->
                MockResponse().withWebSocketUpgrade(Session())
            url.encodedPath != "/shot" -> MockResponse().setResponseCode(404)
            synchronized(this) { url.queryParameter("t") !in tokens } -> MockResponse().setResponseCode(401)
            else -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(screenshot()))
        }
    }

    /** One WebSocket connection; it gets events only once authenticated. */
    private inner class Session : WebSocketListener() {
        lateinit var ws: WebSocket
        var authed = false
        val levelIds = mutableSetOf<String>()
        var statusTask: ScheduledFuture<*>? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            synchronized(this@PcServerStandIn) { sessions += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handle(this, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the close frame completes the handshake, so MockWebServer can shut down.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

        private fun drop() = synchronized(this@PcServerStandIn) {
            statusTask?.cancel(false)
            sessions -= this
        }
    }

    private fun handle(s: Session, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val method = msg["method"]?.takeIf { it.isJsonPrimitive }?.asString ?: return
        val params = msg["params"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val id = msg["id"]?.takeIf { !it.isJsonNull }
        if (id == null) {
            // No answer, not even for a malformed frame: a throw here would make OkHttp fail the socket.
            runCatching { synchronized(this) { if (s.authed) input(method, params) } }
            return
        }
        val reply = JsonObject().apply { add("id", id) }
        try {
            reply.add("result", gson.toJsonTree(synchronized(this) { request(s, method, params) }))
        } catch (e: Exception) {
            reply.add("error", JsonObject().apply {
                addProperty("code", (e as? RpcError)?.code ?: -32602)
                addProperty("message", e.message ?: "Fehler")
            })
        }
        s.ws.send(gson.toJson(reply))
    }

    private fun event(name: String, data: Any) = gson.toJson(JsonObject().apply {
        addProperty("event", name)
        add("data", gson.toJsonTree(data))
    })

    private fun broadcast(name: String, data: Any) {
        val text = event(name, data)
        sessions.filter { it.authed }.forEach { it.ws.send(text) }
    }

    // ── RPC (runs under the lock) ───────────────────────────────────────────
    private fun request(s: Session, method: String, p: JsonObject): Any {
        when (method) {
            "pairing" -> {
                if (p.str("code") != pairingCode) throw RpcError(-32001, "Code ungültig")
                val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens += token
                s.authed = true
                return mapOf("token" to token, "server" to SERVER_INFO)
            }
            "auth" -> {
                if (p.str("token") !in tokens) throw RpcError(-32000, "Token ungültig")
                s.authed = true
                return mapOf("server" to SERVER_INFO)
            }
        }
        if (!s.authed) throw RpcError(-32003, "Nicht authentifiziert")
        return when (method) {
            "audio.getMasterVolume" -> masterJson()
            "audio.setMasterVolume" -> setMasterFromPc(p.float("value")).let { mapOf("value" to masterVolume) }
            "audio.adjustMasterVolume" -> setMasterFromPc(masterVolume + p.float("delta")).let { mapOf("value" to masterVolume) }
            "audio.setMuted" -> setMasterFromPc(muted = p.bool("muted")).let { mapOf("muted" to muted) }
            "audio.getMixers" -> mapOf("mixers" to mixers)
            "audio.setMixerVolume" -> setMixerFromPc(p.str("id"), volume = p.float("value"))
            "audio.setMixerMuted" -> setMixerFromPc(p.str("id"), muted = p.bool("muted"))
            "audio.getOutputDevices" -> devicesJson(true)
            "audio.getInputDevices" -> devicesJson(false)
            "audio.setDefaultOutputDevice", "audio.setDefaultInputDevice" -> {
                val output = method == "audio.setDefaultOutputDevice"
                if (isOutput(p.str("id")) != output) throw RpcError(-32602, "Falscher Gerätetyp: ${p.str("id")}")
                setDefaultDeviceFromPc(p.str("id"))
                devicesJson(output)
            }
            "audio.setDeviceVolume" -> setDeviceFromPc(p.str("id"), volume = p.float("value"))
            "audio.setDeviceMuted" -> setDeviceFromPc(p.str("id"), muted = p.bool("muted"))
            "audio.subscribeInputLevel" -> OK.also { isOutput(p.str("id")); s.levelIds += p.str("id") }
            "audio.unsubscribeInputLevel" -> OK.also { s.levelIds -= p.str("id") }
            "audio.setAppDevice" -> routeApp(p.int("pid"), p.str("flow"), p.str("deviceId"))
            "audio.clearAppDevice" -> routeApp(p.int("pid"), p.str("flow"), null)
            "audio.savePreset" -> OK.also {
                val saved = Preset(masterVolume, muted, mixers.associate { it.id to (it.volume to it.muted) })
                presets = presets + (p.str("name") to saved)
            }
            "audio.applyPreset" -> {
                val preset = presets[p.str("name")] ?: throw RpcError(-32602, "Unbekanntes Preset")
                setMasterFromPc(preset.master, preset.muted)
                // Mixers gone since saving are skipped; new ones keep their values.
                mixers = mixers.map { m -> preset.mixers[m.id]?.let { (v, mu) -> m.copy(volume = v, muted = mu) } ?: m }
                broadcast("audio.mixersChanged", mapOf("mixers" to mixers))
                OK
            }
            "audio.listPresets" -> mapOf("presets" to presets.keys.toList())
            "audio.deletePreset" -> {
                if (p.str("name") !in presets) throw RpcError(-32602, "Unbekanntes Preset")
                presets = presets - p.str("name")
                OK
            }
            "media.getPlayers" -> mapOf("players" to players)
            "media.play" -> setPlayerStateFromPc(p.str("id"), "playing")
            "media.pause" -> setPlayerStateFromPc(p.str("id"), "paused")
            "media.stop" -> setPlayerStateFromPc(p.str("id"), "stopped")
            "media.next" -> playerOp(p.str("id")) { player.skip(1) }
            "media.previous" -> playerOp(p.str("id")) { player.skip(-1) }
            "media.setPosition" -> playerOp(p.str("id")) {
                val pos = p.long("positionMs")
                if (pos in 0..player.snapshot().durationMs) {
                    player.seek(pos)
                } else {
                    broadcast("media.seekFailed", mapOf("id" to player.id))
                }
            }
            "system.getStatus" -> status()
            "system.subscribeStatus" -> OK.also {
                val interval = (p.opt("intervalSec")?.asLong ?: 10L).coerceAtLeast(1L)
                s.statusTask?.cancel(false)
                s.statusTask = scheduler.scheduleAtFixedRate(
                    { runCatching { s.ws.send(event("system.status", status())) } },
                    interval,
                    interval,
                    TimeUnit.SECONDS,
                )
            }
            "system.unsubscribeStatus" -> OK.also { s.statusTask?.cancel(false) }
            "system.lock" -> OK.also { lockCount++ }
            "system.sleep" -> OK.also { sleepCount++ }
            "system.shutdown", "system.restart" -> power.start(method.removePrefix("system."), p.long("delaySec"))
            "system.getPowerAction" -> power.live()
            "system.cancelPowerAction" -> power.cancel()
            "system.setSleepTimer" -> {
                val action = p.str("action")
                if (action !in listOf("shutdown", "sleep", "media_stop")) throw RpcError(-32602, "Unbekannte Aktion: $action")
                timer.start(action, p.long("delaySec"))
            }
            "system.getSleepTimer" -> timer.live()
            "system.cancelSleepTimer" -> timer.cancel()
            "system.setDND" -> mapOf("enabled" to p.bool("enabled").also { dnd = it })
            "system.getDND" -> mapOf("enabled" to dnd)
            "system.getProcesses" -> {
                val sorted = when (p.opt("sortBy")?.asString ?: "cpu") {
                    "cpu" -> processes.sortedByDescending { it.cpu }
                    "ram" -> processes.sortedByDescending { it.ramMb }
                    else -> throw RpcError(-32602, "sortBy: cpu oder ram")
                }
                mapOf("processes" to sorted.take(p.opt("topN")?.asInt ?: 10))
            }
            "system.killProcess" -> OK.also {
                val pid = p.int("pid")
                // Killing a process only removes it from the fixed simulated list. No real process
                // is ended. Unknown pids fail with -32602, and the list never grows again.
                if (processes.none { it.pid == pid }) throw RpcError(-32602, "Unbekannter Prozess: $pid")
                processes = processes.filter { it.pid != pid }
            }
            "system.findPC" -> OK.also { findPcCount++ }
            "input.setActive" -> mapOf("active" to p.bool("active").also { inputActive = it })
            "input.getStatus" -> mapOf("active" to inputActive, "cursorX" to cursor.first, "cursorY" to cursor.second)
            "input.centerCursor" -> {
                cursor = SCREEN_W / 2 to SCREEN_H / 2
                mapOf("cursorX" to cursor.first, "cursorY" to cursor.second)
            }
            else -> throw RpcError(-32601, "Unbekannte Methode: $method")
        }
    }

    /** The fire-and-forget touchpad frames; moves are recorded whether or not input is active. */
    private fun input(method: String, p: JsonObject) {
        when (method) {
            "input.mouseMove" -> {
                val (dx, dy) = p.int("dx") to p.int("dy")
                cursor = (cursor.first + dx).coerceIn(0, SCREEN_W - 1) to (cursor.second + dy).coerceIn(0, SCREEN_H - 1)
                mouseMoves = (mouseMoves + (dx to dy)).takeLast(MAX_RECORDED)
            }
            "input.mouseButton" -> mouseButtons = (mouseButtons + (p.str("button") to p.bool("down"))).takeLast(MAX_RECORDED)
            "input.mouseScroll" -> {
                val scroll = p.int("deltaY") to (p.opt("deltaX")?.asInt ?: 0)
                mouseScrolls = (mouseScrolls + scroll).takeLast(MAX_RECORDED)
            }
        }
    }

    // ── Helpers (callers hold the lock) ─────────────────────────────────────
    private fun masterJson() = mapOf("value" to masterVolume, "muted" to muted)

    private fun devicesJson(output: Boolean) = (if (output) outputDevices else inputDevices).let { list ->
        mapOf("devices" to list, "defaultId" to list.firstOrNull { it.isDefault }?.id)
    }

    private fun isOutput(id: String): Boolean = when {
        outputDevices.any { it.id == id } -> true
        inputDevices.any { it.id == id } -> false
        else -> throw RpcError(-32602, "Unbekanntes Gerät: $id")
    }

    private fun updateDevices(output: Boolean, change: (Device) -> Device) {
        if (output) outputDevices = outputDevices.map(change) else inputDevices = inputDevices.map(change)
        broadcast(if (output) "audio.outputDevicesChanged" else "audio.inputDevicesChanged", devicesJson(output))
    }

    private fun updateMixer(id: String, change: (Mixer) -> Mixer): Mixer {
        val new = change(mixers.find { it.id == id } ?: throw RpcError(-32602, "Unbekannter Mixer: $id"))
        mixers = mixers.map { if (it.id == id) new else it }
        broadcast("audio.mixersChanged", mapOf("mixers" to mixers))
        return new
    }

    /** Routes app [pid] for [flow] ("render" output, "capture" input) to [deviceId]; null resets. */
    private fun routeApp(pid: Int, flow: String, deviceId: String?): Mixer {
        val output = flow == "render"
        if (!output && flow != "capture") throw RpcError(-32602, "Unbekannter flow: $flow")
        if (deviceId != null && isOutput(deviceId) != output) throw RpcError(-32602, "Falscher Gerätetyp: $deviceId")
        return updateMixer("$pid") {
            if (output) it.copy(routedOutputDeviceId = deviceId) else it.copy(routedInputDeviceId = deviceId)
        }
    }

    private fun playerOp(id: String, op: () -> Unit): Player {
        if (id != player.id) throw RpcError(-32602, "Unbekannter Player: $id")
        op()
        broadcast("media.playersChanged", mapOf("players" to players))
        return player.snapshot()
    }

    @Synchronized
    private fun pushInputLevels() = sessions.forEach { s ->
        s.levelIds.forEach { id ->
            val d = (inputDevices + outputDevices).first { it.id == id }
            // Follows the device volume, with a slow swing so a level meter visibly moves.
            val level = if (d.muted) 0f else d.volume * (0.6f + 0.4f * sin(System.currentTimeMillis() / 400.0).toFloat())
            s.ws.send(event("audio.inputLevel", mapOf("id" to id, "level" to level)))
        }
    }

    private fun status(): Map<String, Any> {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val totalMb = os.totalMemorySize shr 20
        // MemAvailable counts the page cache as free, as the PC's task manager would.
        val availableMb = readText("/proc/meminfo")
            ?.let { Regex("MemAvailable:\\s+(\\d+)").find(it) }
            ?.groupValues?.get(1)?.toLong()?.shr(10)
        return mapOf(
            "hostname" to HOSTNAME,
            "osVersion" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
            "uptimeSec" to (readText("/proc/uptime")?.substringBefore(' ')?.toDouble()?.toLong()
                ?: (ManagementFactory.getRuntimeMXBean().uptime / 1000)),
            "cpuPercent" to Math.round(os.cpuLoad.coerceAtLeast(0.0) * 1000) / 10f,
            "ramUsedMb" to totalMb - (availableMb ?: (os.freeMemorySize shr 20)),
            "ramTotalMb" to totalMb,
        )
    }

    /** A PNG at a tenth of the 1920x1080 screen: grey by master volume (red when muted), white cursor. */
    private fun screenshot(): ByteArray {
        // GET /shot returns a drawn image at a tenth of the 1920x1080 size, not a capture of a
        // screen. The background is grey by master volume, or red when muted, with a 3x3 white
        // square at the simulated cursor. For example, a volume of 0.5 gives a grey of 130.
        val img = BufferedImage(SCREEN_W / 10, SCREEN_H / 10, BufferedImage.TYPE_INT_RGB)
        val back = if (muted) 0xC81414 else ((masterVolume * 200).toInt() + 30) * 0x010101
        for (y in 0 until img.height) for (x in 0 until img.width) {
            img.setRGB(x, y, if (abs(x - cursor.first / 10) <= 1 && abs(y - cursor.second / 10) <= 1) 0xFFFFFF else back)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A scheduled power action or sleep timer that runs [onFire] once and pushes [event]. */
    private inner class Countdown(private val event: String, private val onFire: (String) -> Unit) {
        private var state = TimerState()
        private var task: ScheduledFuture<*>? = null
        // A task already waiting for the lock must not fire a countdown started after it.
        private var generation = 0

        fun live(): TimerState {
            val now = System.currentTimeMillis()
            val remaining = if (state.active) ceil((state.endsAtMs - now) / 1000.0).toLong().coerceAtLeast(0L) else 0L
            return state.copy(remainingSec = remaining, serverTimeMs = now)
        }

        fun start(action: String, delaySec: Long): TimerState {
            if (delaySec < 0) throw RpcError(-32602, "delaySec < 0")
            task?.cancel(false)
            val gen = ++generation
            state = TimerState(true, action, 0, delaySec, System.currentTimeMillis() + delaySec * 1000)
            if (delaySec == 0L) {
                fire()
            } else {
                task = scheduler.schedule(
                    { synchronized(this@PcServerStandIn) { if (gen == generation) fire() } },
                    delaySec,
                    TimeUnit.SECONDS,
                )
                broadcast(event, live())
            }
            return live()
        }

        fun cancel(): TimerState {
            task?.cancel(false)
            generation++
            state = state.copy(active = false, fired = false)
            broadcast(event, live())
            return live()
        }

        fun fire(): Boolean {
            if (!state.active) return false
            task?.cancel(false)
            generation++
            state = state.copy(active = false, fired = true, endsAtMs = System.currentTimeMillis())
            onFire(state.action!!)
            broadcast(event, live())
            return true
        }
    }

    /** Saved master and per-mixer (volume to muted), keyed by mixer id. */
    data class Preset(val master: Float, val muted: Boolean, val mixers: Map<String, Pair<Float, Boolean>>)

    /** The one player ("spotify") with a short track list; its position runs with the clock while playing. */
    private class PlayerSlot {
        val id = "spotify"
        private var track = 0
        private var positionMs = 42_000L
        private var sinceMs = System.currentTimeMillis()
        private var state = "paused"

        fun snapshot(now: Long = System.currentTimeMillis()): Player {
            val (title, artist, duration) = TRACKS[track]
            val pos = if (state == "playing") (positionMs + now - sinceMs).coerceAtMost(duration) else positionMs
            return Player(id, "Spotify", title, artist, pos, duration, state)
        }

        fun setState(newState: String) {
            seek(if (newState == "stopped") 0L else snapshot().positionMs)
            state = newState
        }

        fun seek(pos: Long) {
            positionMs = pos
            sinceMs = System.currentTimeMillis()
        }

        fun skip(step: Int) {
            track = (track + step).mod(TRACKS.size)
            seek(0L)
        }
    }

    private companion object {
        const val SCREEN_W = 1920
        const val SCREEN_H = 1080
        const val MAX_RECORDED = 1000
        val OK = mapOf("ok" to true)
        val SERVER_INFO = mapOf("name" to "Stand-in PC", "version" to "1.0.0")
        val TRACKS = listOf(
            Triple("Morgenlicht", "Die Stellvertreter", 214_000L),
            Triple("Leise Stunden", "Die Stellvertreter", 187_000L),
            Triple("Nachtzug", "Kammerton", 243_000L),
        )
        val HOSTNAME: String by lazy {
            readText("/proc/sys/kernel/hostname")?.trim() ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
        }

        fun readText(path: String): String? = runCatching { File(path).readText() }.getOrNull()
    }
}

private fun JsonObject.opt(key: String): JsonElement? = get(key)?.takeIf { !it.isJsonNull }

private fun JsonObject.req(key: String): JsonElement = opt(key) ?: throw RpcError(-32602, "Parameter fehlt: $key")

private fun JsonObject.str(key: String) = req(key).asString

private fun JsonObject.float(key: String) = req(key).asFloat

private fun JsonObject.long(key: String) = req(key).asLong

private fun JsonObject.int(key: String) = req(key).asInt

private fun JsonObject.bool(key: String) = req(key).asBoolean
