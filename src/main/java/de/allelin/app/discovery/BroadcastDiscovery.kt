/*
 * Listens for UDP datagrams on port 8765 in an IO coroutine and turns JSON announcements of type
 * "phonecontrol" into a list of servers, published through a StateFlow. start always calls stop
 * first; stop cancels the coroutine and closes the socket so a blocked receive returns at once,
 * then clears the list. Entries are keyed by ip and port, so a repeated announcement replaces its
 * earlier entry instead of adding a new one. Socket setup failures and malformed packets are
 * ignored without notice.
 */
package de.allelin.app.discovery

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.MulticastSocket
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * UDP-Broadcast-basierte Server-Discovery.
 *
 * Empfängt UDP-Pakete auf Port 8765.
 * Isoliert – kein mDNS, kein NsdManager.
 */
class BroadcastDiscovery(private val context: Context) {

    private val _results = MutableStateFlow<List<DiscoveryResult>>(emptyList())
    val results: StateFlow<List<DiscoveryResult>> = _results.asStateFlow()

    private val scope  = CoroutineScope(Dispatchers.IO)
    private var job: Job? = null

    /** Referenz auf den aktuell offenen Socket – für saubere Beendigung */
    @Volatile private var activeSocket: MulticastSocket? = null

    /**
     * Guarded by synchronized because stop clears it on the caller's thread while the receive loop
     * writes to it on an IO thread.
     */
    private val seen = mutableMapOf<String, DiscoveryResult>()

    fun start() {
        stop()
        job = scope.launch {
            // If the port cannot be bound, the coroutine ends quietly and results stay empty.
            val socket = try {
                MulticastSocket(8765)
            } catch (e: Exception) {
                return@launch
            }
            activeSocket = socket
            try {
                // The 5-second timeout lets the loop check isActive again even when no packets
                // arrive.
                socket.soTimeout = 5000
                // One buffer is reused for every packet; longer payloads are cut to 1024 bytes.
                val buf = ByteArray(1024)
                while (isActive) {
                    val pkt = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(pkt)
                    } catch (e: SocketTimeoutException) {
                        continue
                    } catch (e: SocketException) {
                        // Socket wurde von stop() geschlossen → normale Beendigung
                        break
                    }
                    // Only pkt.length bytes are decoded, so bytes left from an earlier, longer
                    // packet are not read.
                    val text = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    try {
                        val json = JSONObject(text)
                        if (json.optString("type") == "phonecontrol") {
                            val name = json.optString("name", "Unknown")
                            val ip   = json.optString("ip", "")
                            val port = json.optInt("port", 8765)
                            // Name defaults to "Unknown" and port to 8765; without an ip the
                            // packet is skipped and the loop waits for the next one.
                            if (ip.isEmpty()) continue
                            val key = "$ip:$port"
                            synchronized(seen) {
                                seen[key] = DiscoveryResult(name, ip, port)
                                _results.value = seen.values.toList()
                            }
                        }
                    } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                // unbekannter Fehler
            } finally {
                try { socket.close() } catch (_: Exception) {}
                // The reference is cleared only if a newer start has not already put its own
                // socket there.
                if (activeSocket === socket) activeSocket = null
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Socket schließen damit das Blocking-receive() garantiert unterbrochen wird
        val old = activeSocket
        try { old?.close() } catch (_: Exception) {}
        activeSocket = null
        synchronized(seen) { seen.clear() }
        _results.value = emptyList()
    }
}
