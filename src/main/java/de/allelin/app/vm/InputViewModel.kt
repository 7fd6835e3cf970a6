/*
 * Turns touchpad gestures into mouse commands for the PC server through the shared
 * ConnectionViewModel's api, and exposes the touchpad's on/off state and the last reported cursor
 * position as StateFlows. Every gesture method returns early unless active is true. Active is
 * switched through setActive and forced back to false by a collector once the connection leaves
 * Connected. Finger deltas are scaled by the stored sensitivity and buffered as floats, so only
 * whole pixels are sent and fractions carry over to the next event.
 */
package de.allelin.app.vm

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import de.allelin.app.net.WsException
import de.allelin.app.state.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel für die Touchpad-Eingabe.
 * Hält den Zustand "Input aktiv/inaktiv" und sendet Maus-Events
 * an den PC-Server.
 *
 * Bewegungen werden als Float akkumuliert; nur ganze Pixel werden gesendet,
 * der Rest bleibt für das nächste Event im Puffer.
 */
class InputViewModel(
    private val app: Application,
    private val connVM: ConnectionViewModel,
) : ViewModel() {

    // ── Aktiv/Inaktiv ─────────────────────────────────────────────────────────

    private val _active = MutableStateFlow(false)
    /**
     * Read-only view for the UI; only this class writes _active.
     */
    val active: StateFlow<Boolean> = _active.asStateFlow()

    // ── Empfindlichkeit ───────────────────────────────────────────────────────

    private val prefs: SharedPreferences = try {
        // If building the key or the encrypted store throws, the catch below falls back to
        // ordinary private preferences.
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            app,
            "phonecontrol_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // The sensitivity then lives in this separate plain file, so a value saved in the
        // encrypted store is not seen here.
        app.getSharedPreferences("phonecontrol_secure_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Read from preferences on every access, so onMove always uses the latest saved value; the
     * default is 1.0 when nothing is stored.
     */
    var sensitivity: Float
        get() = prefs.getFloat(KEY_SENSITIVITY, 1.0f)
        set(value) {
            // For example, 10f is stored as 4.0 and 0.1f as 0.25.
            val clamped = value.coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY)
            prefs.edit().putFloat(KEY_SENSITIVITY, clamped).apply()
        }

    // ── Cursor-Status ─────────────────────────────────────────────────────────

    /** Letzte bekannte Cursor-Position auf dem PC (aus den Server-Antworten). */
    private val _cursorPos = MutableStateFlow<Pair<Int, Int>?>(null)
    val cursorPos: StateFlow<Pair<Int, Int>?> = _cursorPos.asStateFlow()

    // ── Delta-Puffer für Nachkommaanteile ─────────────────────────────────────

    private var pendingDxF = 0f
    /**
     * Sub-pixel remainders left after each flush; they always stay strictly between -1 and 1
     * unless a delta exceeds the 32767 clamp.
     */
    private var pendingDyF = 0f

    // ── Init ──────────────────────────────────────────────────────────────────

    init {
        // Input deaktivieren, sobald die Verbindung nicht mehr besteht
        viewModelScope.launch {
            // Only turns the flag off locally; no setInputActive call is sent to the server.
            connVM.connectionState.collect { state ->
                if (state !is ConnectionState.Connected && _active.value) {
                    _active.value = false
                }
            }
        }
    }

    // ── Aktivierung ───────────────────────────────────────────────────────────

    fun setActive(active: Boolean) {
        // Without a connection, or when the state already matches, nothing changes and no command
        // is sent.
        if (!connVM.isConnected) return
        if (_active.value == active) return
        // Set before the server call, so the UI reacts at once; the catch below resets it.
        _active.value = active
        connVM.launchCmd {
            try {
                connVM.api.setInputActive(active)
            } catch (e: WsException) {
                // Any failure leaves the touchpad inactive, even when activation was requested.
                // The exception is rethrown so launchCmd still sees it.
                _active.value = false
                throw e
            }
        }
    }

    // ── Maus-Bewegung ─────────────────────────────────────────────────────────

    /**
     * Puffert die Bewegung; sendet wenn mind. 1px akkumuliert.
     */
    fun onMove(fingerDx: Float, fingerDy: Float) {
        if (!_active.value) return
        // Example: fingerDx 1.5 at sensitivity 0.5 adds 0.75, so nothing is sent. A second 1.5
        // brings the buffer to 1.5, which sends 1 and keeps 0.5.
        pendingDxF += fingerDx * sensitivity
        pendingDyF += fingerDy * sensitivity
        flushMove()
    }

    private fun flushMove() {
        // toInt truncates toward zero: 2.7 gives 2 and -1.6 gives -1. The clamp keeps each value
        // within the signed 16-bit range.
        val dx = pendingDxF.toInt().coerceIn(-32767, 32767)
        val dy = pendingDyF.toInt().coerceIn(-32767, 32767)
        // Only the sent part is subtracted, so 2.7 leaves 0.7 and -1.6 leaves -0.6 for the next
        // event.
        pendingDxF -= dx
        pendingDyF -= dy
        if (dx == 0 && dy == 0) return
        connVM.api.mouseMove(dx, dy)
    }

    // ── Tap / Gesten ──────────────────────────────────────────────────────────

    fun click(fingers: Int) {
        if (!_active.value) return
        // Gepufferte Bewegungen vor dem Klick leeren
        flushMove()
        // One finger gives a left click, two or more a right click; the press and release are sent
        // back to back.
        val btn = if (fingers >= 2) "right" else "left"
        connVM.api.mouseButton(btn, true)
        connVM.api.mouseButton(btn, false)
    }

    /** Mausknopf gedrückt/losgelassen halten. */
    fun button(button: String, down: Boolean) {
        if (!_active.value) return
        connVM.api.mouseButton(button, down)
    }

    fun scroll(deltaY: Int, deltaX: Int = 0) {
        if (!_active.value) return
        connVM.api.mouseScroll(deltaY, deltaX)
    }

    fun centerCursor() {
        if (!_active.value) return
        connVM.launchCmd {
            val response = connVM.api.centerCursor()
            // Missing fields in the response fall back to 0, so the published position becomes (0,
            // 0).
            val x = response.get("cursorX")?.asInt ?: 0
            val y = response.get("cursorY")?.asInt ?: 0
            _cursorPos.value = x to y
        }
    }

    // ── Status ────────────────────────────────────────────────────────────────

    fun refreshStatus() {
        if (!connVM.isConnected) return
        connVM.launchCmd {
            // Unlike the gesture methods, this needs only a connection and does not require input
            // to be active.
            val response = connVM.api.getInputStatus()
            val x = response.get("cursorX")?.asInt ?: 0
            val y = response.get("cursorY")?.asInt ?: 0
            _cursorPos.value = x to y
        }
    }

    // ── Konstanten ────────────────────────────────────────────────────────────

    companion object {
        private const val KEY_SENSITIVITY = "touchpad.sensitivity"
        const val MIN_SENSITIVITY = 0.25f
        const val MAX_SENSITIVITY = 4.0f
    }
}
