// Stand-in for the WoleGateway: the small HTTP service on the PC's network that sends the
// Wake-on-LAN packet when asked with POST /wake and the X-Wake-Token header.
package de.allelin.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers POST /wake with 200 for [token], 401 for any other token, and 429 when a valid wake
 * follows the last accepted one within [minIntervalMs]. Nothing is sent on the network.
 */
class WoleGatewayStandIn(
    private val token: String,
    private val requestedPort: Int = 0,
    private val minIntervalMs: Long = 10_000,
) {
    private val server = MockWebServer()
    private var wakes = 0
    private var lastWakeNanos: Long? = null

    /** The bound port; [requestedPort] until start(). */
    var port: Int = requestedPort
        private set

    val wakeCount: Int get() = synchronized(this) { wakes }

    fun start(): WoleGatewayStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse().setResponseCode(answer(request))
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        port = server.port
        return this
    }

    fun stop() {
        runCatching { server.shutdown() }
    }

    @Synchronized
    private fun answer(request: RecordedRequest): Int {
        // nanoTime, so a clock change on the machine cannot lift or extend the rate limit.
        val now = System.nanoTime()
        val last = lastWakeNanos
        return when {
            request.requestUrl?.encodedPath != "/wake" -> 404
            request.method != "POST" -> 405
            request.getHeader("X-Wake-Token") != token -> 401
            last != null && (now - last) / 1_000_000 < minIntervalMs -> 429
            else -> {
                lastWakeNanos = now
                wakes++
                200
            }
        }
    }
}
