/*
 * Robolectric tests that launch MainActivity against PcServerRule's server. They check API calls
 * that no screen makes, and that DiagLogger rotates its file once it grows past its size limit. A
 * second class drives WsClient directly against a MockWebServer socket whose replies the test
 * writes by hand. It shows that waiting requests fail when the client reconnects or disconnects.
 */
package de.allelin.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.allelin.app.diag.DiagLogger
import de.allelin.app.net.WsClient
import de.allelin.app.net.WsException
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.InputViewModel
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The API calls no screen makes, answered by the stand-in; and the diagnostic log file. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Order 0 starts the server before the activity rule (order 1) launches the app.
     */
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun restOfTheApi_isAnsweredByThePc() {
        rule.waitConnected()
        val pc = server.pc
        val connVM = rule.vm<ConnectionViewModel>()
        // The token the app stored for this server's key; !! fails the test if none was stored.
        val token = connVM.pairing.getToken(server.entry.key)!!
        runBlocking {
            val api = connVM.api
            // Screenshots take host, port and token explicitly. The first four bytes are checked
            // against the PNG file signature.
            val png = api.takeScreenshot("127.0.0.1", pc.port, token)
            assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
            // A token other than the stored one must be refused with a WsException.
            assertThrows(WsException::class.java) { runBlocking { api.takeScreenshot("127.0.0.1", pc.port, "falsch") } }

            // topN 2 sorted by RAM, so the expected list is the server's two largest processes in
            // that order.
            val procs = api.getProcesses(topN = 2, sortBy = "ram").getAsJsonArray("processes")
            assertEquals(listOf("firefox.exe", "Code.exe"), procs.map { it.asJsonObject["name"].asString })
            api.killProcess(4567)
            assertTrue(pc.processes.none { it.pid == 4567 })
            // Killing the same pid a second time must fail with a WsException that carries an
            // error code.
            assertTrue(assertThrows(WsException::class.java) { runBlocking { api.killProcess(4567) } }.code != null)

            // The set reply, a fresh get and the server's own flag must all agree.
            assertTrue(api.setDND(true)["enabled"].asBoolean && api.getDND()["enabled"].asBoolean && pc.dnd)
            api.findPC()
            assertEquals(1, pc.findPcCount)
            api.subscribeInputLevel("in-mic")
            assertEquals(setOf("in-mic"), pc.inputLevelSubscriptions)
            api.unsubscribeInputLevel("in-mic")
            assertTrue(pc.inputLevelSubscriptions.isEmpty())
        }
        val input = rule.vm<InputViewModel>()
        input.setActive(true)
        // Scrolling goes through the view model only after setActive; eventually waits because
        // delivery is asynchronous.
        input.scroll(-3, 2)
        rule.eventually { pc.inputActive && pc.mouseScrolls == listOf(-3 to 2) }
    }

    @Test
    fun diagLogger_writesTheLogAndRotatesPastItsSize() {
        rule.waitConnected()
        val log = DiagLogger.logFile
        // Waiting for the onOpen line ensures the file exists before it is padded.
        rule.eventually { log.exists() && log.readText().contains("onOpen") }

        // Grows the file to 3 MiB (3,145,728 bytes), so the next log call finds it at or past the
        // rotation size.
        RandomAccessFile(log, "rw").use { it.setLength(3 * 1024 * 1024L) }
        // This call causes the rotation: the padded file moves to the old name and a new file gets
        // the line.
        DiagLogger.log("I", "ApiTest", "nach der Rotation")
        val old = File(log.parentFile, "phonecontrol_diag_old.log")
        rule.eventually { old.exists() && log.exists() && log.readText().contains("nach der Rotation") }
        // The app's own threads may log between the fill and the rotation, so the old file can be longer.
        assertTrue(old.length() >= 3 * 1024 * 1024L)
    }
}

/** The app's WsClient against a bare socket that answers only when the test does. */
@RunWith(RobolectricTestRunner::class)
class WsClientTest {
    @Test
    fun waitingRequestsEndOnDisconnectAndReconnect_andANullErrorIsNoError() = runBlocking {
        val received = LinkedBlockingQueue<Pair<WebSocket, JsonObject>>()
        val server = MockWebServer()
        // Two upgrades are queued, one for each connectAndWait call.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) =
                    received.put(webSocket to JsonParser.parseString(text).asJsonObject)
            }))
        }
        // Turns the http URL into its ws form.
        val url = server.url("/ws").toString().replace("http", "ws")
        val ws = WsClient(Gson())
        // Runs each request on IO and wraps the outcome in a Result, so a failure is asserted
        // rather than thrown.
        fun send(method: String) = async(Dispatchers.IO) { runCatching { ws.request(method) } }
        try {
            ws.connectAndWait(url)
            val answered = send("a")
            // Blocks until the request reaches the socket, yielding the socket and the request id
            // to answer.
            val (socket, msg) = received.poll(10, TimeUnit.SECONDS)!!
            // The reply echoes the id and has an explicit null error, which must still count as
            // success.
            socket.send("""{"id":${msg["id"]},"result":{"ok":true},"error":null}""")
            assertTrue(withTimeout(5_000) { answered.await() }.getOrThrow()["ok"].asBoolean)

            // Well within the 15 s a request would otherwise wait for its answer.
            val cutByConnect = send("b")
            received.poll(10, TimeUnit.SECONDS)!!
            // Reconnecting while "b" still waits must fail it with a WsException.
            ws.connectAndWait(url)
            assertTrue(withTimeout(5_000) { cutByConnect.await() }.exceptionOrNull() is WsException)
            val cutByDisconnect = send("c")
            received.poll(10, TimeUnit.SECONDS)!!
            // Disconnecting while "c" waits must fail it the same way.
            ws.disconnect()
            assertTrue(withTimeout(5_000) { cutByDisconnect.await() }.exceptionOrNull() is WsException)
        } finally {
            ws.destroy()
            // shutdown() waits up to 5 s for sockets the client dropped without a close handshake.
            runCatching { server.shutdown() }
        }
    }
}
