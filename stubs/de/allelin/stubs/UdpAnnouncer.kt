// Stand-in for the PC server's UDP broadcast announcement, which BroadcastDiscovery receives on
// port 8765; here it is sent to 127.0.0.1 instead of the broadcast address.
package de.allelin.stubs

import com.google.gson.JsonObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Sends `{"type":"phonecontrol","name":..,"ip":"127.0.0.1","port":serverPort}` every [intervalMs]
 * on a daemon thread from start() until stop().
 */
class UdpAnnouncer(
    private val name: String,
    private val serverPort: Int,
    private val intervalMs: Long = 1000,
) {
    @Volatile private var thread: Thread? = null

    fun start(): UdpAnnouncer {
        val payload = JsonObject().apply {
            addProperty("type", "phonecontrol")
            addProperty("name", name)
            addProperty("ip", "127.0.0.1")
            addProperty("port", serverPort)
        }.toString().toByteArray(Charsets.UTF_8)
        val target = InetAddress.getByName("127.0.0.1")
        thread = Thread({
            DatagramSocket().use { socket ->
                while (!Thread.currentThread().isInterrupted) {
                    // One failed send (say, the network briefly gone) must not end the announcements.
                    runCatching { socket.send(DatagramPacket(payload, payload.size, target, DISCOVERY_PORT)) }
                    try {
                        Thread.sleep(intervalMs)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        }, "udp-announcer").apply {
            isDaemon = true
            start()
        }
        return this
    }

    fun stop() {
        thread?.interrupt()
        thread = null
    }

    private companion object {
        /** The port BroadcastDiscovery listens on. */
        const val DISCOVERY_PORT = 8765
    }
}
