// Stand-in for the phone: runs the whole app (App, MainActivity, its view models and screens, the
// widget) under Robolectric against the stand-ins, and shows what each screen holds as text and,
// with -Drobolectric.graphicsMode=NATIVE (x86_64 only), as a PNG screenshot in target/app-run/.
// Started by the README's start command, not by `mvn test`.
package de.allelin.stubs

import android.appwidget.AppWidgetManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import de.allelin.app.MainActivity
import de.allelin.app.R
import de.allelin.app.capturePng
import de.allelin.app.eventually
import de.allelin.app.vm.AudioViewModel
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.widget.MuteWidgetProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the PC server (port from -Dstandin.port, default 8765, its pairing code printed), the
 * WoleGateway and the UDP announcement, opens the app, adds 127.0.0.1 as a server, pairs with the
 * printed code as a user would type it, then visits every tab and renders the widget.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @get:org.junit.Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val out = File("target/app-run")

    @Test
    fun run() {
        val pc = PcServerStandIn(System.getProperty("standin.port")?.toIntOrNull() ?: 8765).start()
        val wole = WoleGatewayStandIn(System.getProperty("standin.woleToken") ?: "wole-secret", 8766).start()
        val udp = UdpAnnouncer("Stand-in PC", pc.port).start()
        try {
            show("start")
            val connVM = ViewModelProvider(rule.activity)[ConnectionViewModel::class.java]
            println("Adding server 127.0.0.1:${pc.port} and pairing with code ${pc.pairingCode}")
            rule.runOnUiThread { connVM.addServer("127.0.0.1", pc.port) }
            rule.eventually { connVM.connectionState.value is de.allelin.app.state.ConnectionState.PairingNeeded }
            show("pairing")
            rule.runOnUiThread { connVM.submitPairingCode(pc.pairingCode) }
            rule.eventually { connVM.isConnected }
            // The post-auth load fills the audio state; the players follow the status subscription.
            val audioVM = ViewModelProvider(rule.activity)[AudioViewModel::class.java]
            rule.eventually { audioVM.state.value.let { it.outputDevices.devices.isNotEmpty() && it.players.isNotEmpty() } }
            show("dashboard")
            for ((name, label) in listOf(
                "devices" to R.string.tab_devices,
                "mixer" to R.string.tab_mixer,
                "touchpad" to R.string.tab_touchpad,
                "system" to R.string.tab_system,
                "settings" to R.string.tab_settings,
            )) {
                rule.onNode(hasText(rule.activity.getString(label)) and hasClickAction()).performClick()
                show(name)
            }
            val ctx = rule.activity.applicationContext
            val widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(MuteWidgetProvider::class.java, R.layout.widget_mute)
            MuteWidgetProvider.render(ctx)
            val widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId)
            println("== widget: layout widget_mute rendered, ${widget.javaClass.simpleName} " +
                "with mute button ${widget.findViewById<android.view.View>(R.id.widget_btn_mute) != null}")
        } finally {
            udp.stop()
            wole.stop()
            pc.stop()
        }
    }

    /** Prints every text on the screen and writes its screenshot. */
    private fun show(name: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // Robolectric draws real pixels only in its native graphics mode.
        val png = File(out, "$name.png").takeIf { System.getProperty("robolectric.graphicsMode") == "NATIVE" }
        png?.let { rule.activity.window.decorView.capturePng(it) }
        println("== $name${png?.let { " (${it.path})" } ?: ""}: ${texts.joinToString(" | ")}")
    }
}
