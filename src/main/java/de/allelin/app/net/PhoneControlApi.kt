/*
 * Exposes the remote control commands as typed suspend calls over a WsClient connection. Each call
 * turns named arguments into a JSON object with params, sends it by method name through
 * ws.request, and then returns the reply object as it is, maps it onto a model class with Gson, or
 * reads a single field from it. Mouse events skip the reply and go out through sendRaw.
 * Screenshots do not use the socket at all: they come from a blocking HTTP GET on the shared
 * OkHttp client, run on the IO dispatcher.
 */
package de.allelin.app.net

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import de.allelin.app.model.DevicesResult
import de.allelin.app.model.MasterVolume
import de.allelin.app.model.MixerItem
import de.allelin.app.model.PlayerItem
import de.allelin.app.model.SystemStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.lang.reflect.Type

/**
 * Typisierte RPC-Oberfläche über den WsClient.
 * Fire-and-forget-Methoden (Maus) senden rohe Frames ohne auf eine Antwort zu warten.
 */
class PhoneControlApi(private val ws: WsClient, private val gson: Gson) {

    /**
     * Spreads the pairs into params and suspends until ws.request yields the reply object, which
     * every typed method below then reads.
     */
    private suspend fun call(method: String, vararg p: Pair<String, Any?>): JsonObject =
        ws.request(method, params(*p))

    // Baut die Parameter; null-Werte werden weggelassen.
    private fun params(vararg p: Pair<String, Any?>): JsonObject {
        // Optional arguments passed as null, such as sleepTimerSec in setDND, are left out of the
        // object rather than sent as JSON null.
        val obj = JsonObject()
        for ((key, value) in p) {
            // Booleans and Int, Long, Float and Double keep their JSON types; any other value,
            // strings included, is stored through toString(). For example, params("dx" to 3,
            // "down" to true, "x" to null) gives {"dx":3,"down":true}.
            when (value) {
                null -> {}
                is Boolean -> obj.addProperty(key, value)
                is Int, is Long, is Float, is Double -> obj.addProperty(key, value as Number)
                else -> obj.addProperty(key, value.toString())
            }
        }
        return obj
    }

    suspend fun pairing(code: String): JsonObject =
        call("pairing", "code" to code)

    suspend fun auth(token: String): JsonObject =
        call("auth", "token" to token)

    suspend fun getMasterVolume(): MasterVolume {
        val r = call("audio.getMasterVolume")
        // Gson maps the whole reply object onto MasterVolume, so the field names in the reply must
        // match that class.
        return gson.fromJson(r, MasterVolume::class.java)
    }

    suspend fun setMasterVolume(value: Float): Float {
        val r = call("audio.setMasterVolume", "value" to value)
        // Returns the level the server echoes back. If the reply has no "value" field, it falls
        // back to the requested value, so 0.5 with an empty reply yields 0.5.
        return r.get("value")?.asFloat ?: value
    }

    suspend fun adjustMasterVolume(delta: Float): Float {
        val r = call("audio.adjustMasterVolume", "delta" to delta)
        // Unlike setMasterVolume, a reply without "value" yields 0f here and not the delta that
        // was sent.
        return r.get("value")?.asFloat ?: 0f
    }

    suspend fun setMuted(muted: Boolean): Boolean {
        val r = call("audio.setMuted", "muted" to muted)
        // Same echo-or-request fallback as setMasterVolume, this time for the mute state.
        return r.get("muted")?.asBoolean ?: muted
    }

    suspend fun getMixers(): List<MixerItem> {
        val r = call("audio.getMixers")
        // Fehlt das Feld, gibt es eine leere Liste.
        val mixersArray: JsonElement? = r.get("mixers")
        // The TypeToken in MixerListType keeps the element type MixerItem, so Gson builds
        // MixerItem objects instead of plain maps.
        return mixersArray?.let { gson.fromJson<List<MixerItem>>(it, MixerListType) } ?: emptyList()
    }

    suspend fun setMixerVolume(id: String, value: Float) {
        call("audio.setMixerVolume", "id" to id, "value" to value)
    }

    suspend fun setMixerMuted(id: String, muted: Boolean) {
        call("audio.setMixerMuted", "id" to id, "muted" to muted)
    }

    suspend fun getOutputDevices(): DevicesResult {
        val r = call("audio.getOutputDevices")
        // Output and input device lists share DevicesResult, so both replies must have the same
        // shape.
        return gson.fromJson(r, DevicesResult::class.java)
    }

    suspend fun setDefaultOutputDevice(id: String) {
        call("audio.setDefaultOutputDevice", "id" to id)
    }

    suspend fun setDeviceVolume(id: String, value: Float) {
        call("audio.setDeviceVolume", "id" to id, "value" to value)
    }

    suspend fun setDeviceMuted(id: String, muted: Boolean) {
        call("audio.setDeviceMuted", "id" to id, "muted" to muted)
    }

    suspend fun getInputDevices(): DevicesResult {
        val r = call("audio.getInputDevices")
        return gson.fromJson(r, DevicesResult::class.java)
    }

    suspend fun setDefaultInputDevice(id: String) {
        call("audio.setDefaultInputDevice", "id" to id)
    }

    suspend fun subscribeInputLevel(id: String) {
        call("audio.subscribeInputLevel", "id" to id)
    }

    suspend fun unsubscribeInputLevel(id: String) {
        call("audio.unsubscribeInputLevel", "id" to id)
    }

    /**
     * pid is sent as a JSON number, while deviceId and flow are sent as strings.
     */
    suspend fun setAppDevice(pid: Int, deviceId: String, flow: String): JsonObject =
        call("audio.setAppDevice", "pid" to pid, "deviceId" to deviceId, "flow" to flow)

    suspend fun clearAppDevice(pid: Int, flow: String): JsonObject =
        call("audio.clearAppDevice", "pid" to pid, "flow" to flow)

    suspend fun getStatus(): SystemStatus {
        val r = call("system.getStatus")
        return gson.fromJson(r, SystemStatus::class.java)
    }

    /**
     * The default interval of 10 seconds is still sent, because params drops only null values.
     */
    suspend fun subscribeStatus(intervalSec: Int = 10) {
        call("system.subscribeStatus", "intervalSec" to intervalSec)
    }

    suspend fun unsubscribeStatus() {
        call("system.unsubscribeStatus")
    }

    suspend fun lock() {
        call("system.lock")
    }

    suspend fun sleep() {
        call("system.sleep")
    }

    /**
     * delaySec is always sent, even when it is 0; restart handles it the same way.
     */
    suspend fun shutdown(delaySec: Int = 0): JsonObject =
        call("system.shutdown", "delaySec" to delaySec)

    suspend fun restart(delaySec: Int = 0): JsonObject =
        call("system.restart", "delaySec" to delaySec)

    suspend fun getPowerAction(): JsonObject = call("system.getPowerAction")

    suspend fun cancelPowerAction(): JsonObject = call("system.cancelPowerAction")

    suspend fun setSleepTimer(action: String, delaySec: Int): JsonObject =
        call("system.setSleepTimer", "action" to action, "delaySec" to delaySec)

    suspend fun cancelSleepTimer(): JsonObject = call("system.cancelSleepTimer")

    suspend fun getSleepTimer(): JsonObject = call("system.getSleepTimer")

    suspend fun getPlayers(): List<PlayerItem> {
        val r = call("media.getPlayers")
        // Wie getMixers: fehlt das Feld, gibt es eine leere Liste.
        val playersArray = r.get("players")
        // PlayerListType plays the same role for PlayerItem that MixerListType plays in getMixers.
        return playersArray?.let { gson.fromJson<List<PlayerItem>>(it, PlayerListType) } ?: emptyList()
    }

    suspend fun mediaPlay(id: String) { call("media.play", "id" to id) }

    suspend fun mediaPause(id: String) { call("media.pause", "id" to id) }

    suspend fun mediaNext(id: String) { call("media.next", "id" to id) }

    suspend fun mediaPrevious(id: String) { call("media.previous", "id" to id) }

    suspend fun mediaStop(id: String) { call("media.stop", "id" to id) }

    suspend fun mediaSetPosition(id: String, positionMs: Long, force: Boolean = false) {
        // positionMs goes out as a JSON number, and force is sent even when it is false.
        call("media.setPosition", "id" to id, "positionMs" to positionMs, "force" to force)
    }

    /**
     * With sleepTimerSec left at null, the key is missing from the request entirely.
     */
    suspend fun setDND(enabled: Boolean, sleepTimerSec: Int? = null): JsonObject =
        call("system.setDND", "enabled" to enabled, "sleepTimerSec" to sleepTimerSec)

    suspend fun getDND(): JsonObject = call("system.getDND")

    suspend fun savePreset(name: String): JsonObject = call("audio.savePreset", "name" to name)

    suspend fun applyPreset(name: String): JsonObject = call("audio.applyPreset", "name" to name)

    suspend fun listPresets(): JsonObject = call("audio.listPresets")

    suspend fun deletePreset(name: String): JsonObject = call("audio.deletePreset", "name" to name)

    /**
     * Holt einen Screenshot per separatem HTTP-GET auf `/shot` am angegebenen
     * Port, authentifiziert mit dem Token als Query-Parameter.
     */
    suspend fun takeScreenshot(host: String, port: Int, token: String): ByteArray =
        withContext(Dispatchers.IO) {
            // IPv6-Literal braucht eckige Klammern in der URL, sofern es sie nicht schon hat.
            val hostPortion = if (host.contains(":") && !host.startsWith("[")) "[$host]" else host
            // The token is placed into the query string exactly as given, so its characters reach
            // the URL unchanged.
            val url = "http://$hostPortion:$port/shot?t=$token"
            val req = Request.Builder().url(url).build()
            // execute() blocks the thread, which is why this runs inside
            // withContext(Dispatchers.IO). use closes the response on both success and failure.
            WsClient.sharedClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw WsException(-1, "Screenshot HTTP ${resp.code}")
                // The body is read fully while still inside use, before the response is closed. A
                // null body or a non-2xx status is reported as a WsException with code -1.
                resp.body?.bytes() ?: throw WsException(-1, "Leerer Screenshot")
            }
        }

    /**
     * Both defaults, topN and sortBy, are sent as given, so the server always receives a count and
     * a sort key.
     */
    suspend fun getProcesses(topN: Int = 10, sortBy: String = "cpu"): JsonObject =
        call("system.getProcesses", "topN" to topN, "sortBy" to sortBy)

    suspend fun killProcess(pid: Int): JsonObject = call("system.killProcess", "pid" to pid)

    // Mausereignisse gehen fire-and-forget über sendRaw, ohne auf eine Antwort zu warten.
    fun mouseMove(dx: Int, dy: Int) { ws.sendRaw("input.mouseMove", params("dx" to dx, "dy" to dy)) }
    /**
     * Not suspending, so the caller gets no confirmation and no error reply for a button press or
     * release.
     */
    fun mouseButton(button: String, down: Boolean) { ws.sendRaw("input.mouseButton", params("button" to button, "down" to down)) }
    /**
     * deltaX defaults to 0 and is still included, so every scroll frame carries both axes.
     */
    fun mouseScroll(deltaY: Int, deltaX: Int = 0) { ws.sendRaw("input.mouseScroll", params("deltaY" to deltaY, "deltaX" to deltaX)) }

    suspend fun setInputActive(active: Boolean): JsonObject = call("input.setActive", "active" to active)

    suspend fun getInputStatus(): JsonObject = call("input.getStatus")

    suspend fun centerCursor(): JsonObject = call("input.centerCursor")

    suspend fun findPC(): JsonObject = call("system.findPC")

    companion object {
        // Built once in the companion object and reused by every list call on any instance.
        val MixerListType: Type = object : TypeToken<List<MixerItem>>() {}.type

        val PlayerListType: Type = object : TypeToken<List<PlayerItem>>() {}.type
    }
}
