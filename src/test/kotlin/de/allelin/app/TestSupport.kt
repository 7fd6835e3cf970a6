package de.allelin.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.allelin.app.model.ServerEntry
import de.allelin.app.net.PhoneControlApi
import de.allelin.app.net.WsClient
import de.allelin.stubs.PcServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs the stand-in PC server for one test. With [paired], the app is paired with it before the
 * activity starts (through the app's own WsClient, PhoneControlApi and PairingManager), so the
 * app reconnects to it as its last server, as after an earlier session.
 */
class PcServerRule(private val paired: Boolean = true) : ExternalResource() {
    lateinit var pc: PcServerStandIn
    val entry: ServerEntry get() = ServerEntry("127.0.0.1", pc.port)

    override fun before() {
        pc = PcServerStandIn().start()
        if (paired) pair()
    }

    override fun after() = pc.stop()

    private fun pair() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val ws = WsClient(app.container.gson)
        try {
            ws.connectAndWait(entry.wsUrl())
            val token = runBlocking { PhoneControlApi(ws, app.container.gson).pairing(pc.pairingCode) }
                .get("token").asString
            app.container.pairingManager.run {
                addServer(entry)
                setLastServer(entry)
                saveToken(entry.key, token)
            }
        } finally {
            ws.destroy()
        }
    }
}

/** Connects to [url] and waits up to 10 s for the socket to open. */
fun WsClient.connectAndWait(url: String) {
    connect(url)
    val deadline = System.currentTimeMillis() + 10_000
    while (!connected && System.currentTimeMillis() < deadline) Thread.sleep(20)
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** The activity's own instance of a view model (MainActivity creates all five). */
inline fun <reified T : ViewModel> AppRule.vm(): T = ViewModelProvider(activity)[T::class.java]

fun AppRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

/**
 * Waits until [condition] holds, e.g. a stand-in state the app changed. Compose's waitUntil moves
 * the clock frame by frame but only sleeps on the main thread, which under Robolectric leaves the
 * main looper (and so every coroutine the app resumes there) standing; each check runs it.
 */
fun AppRule.eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun AppRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitShown(text: String) = eventually { shows(text) }

fun AppRule.waitConnected() = eventually { vm<de.allelin.app.vm.ConnectionViewModel>().isConnected }
