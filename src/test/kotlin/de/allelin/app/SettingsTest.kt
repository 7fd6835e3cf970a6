/*
 * Checks the Settings tab: the theme and dynamic-colour switches, the discovery method choice, the
 * connection section's reconnect, disconnect and re-pair actions, and the wake gateway form.
 * Persistence is asserted by building a fresh SettingsViewModel or DiscoveryManager from the
 * application, which reads what the tab stored. Connection tests follow ConnectionViewModel's
 * state and the server's count of authenticated sessions. Gateway tests start a WoleGatewayStandIn
 * and stop it in finally, so a failed assertion still shuts it down.
 */
package de.allelin.app

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import de.allelin.app.discovery.DiscoveryManager
import de.allelin.app.discovery.DiscoveryMethod
import de.allelin.app.state.ConnectionState
import de.allelin.app.ui.theme.ThemeMode
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SettingsViewModel
import de.allelin.stubs.WoleGatewayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read on each use instead of at construction, so it is fetched inside the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val connVM get() = rule.vm<ConnectionViewModel>()

    private fun openSettings() = rule.onNodeWithText(rule.str(R.string.tab_settings)).performClick()

    /**
     * Scrolls the item into view before the click, so entries further down the list can be
     * reached.
     */
    private fun click(id: Int) = rule.onNodeWithText(rule.str(id)).performScrollTo().performClick()

    /**
     * Invokes the label's GetTextLayoutResult semantics action, which fills the list with the
     * current layout, and returns the luminance of the text colour, from 0 to 1. The non-null
     * assertion fails if the node offers no such action.
     */
    private fun textLuminance(id: Int): Float {
        val layout = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(rule.str(id), useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        return layout.first().layoutInput.style.color.luminance()
    }

    @Test
    fun darkTheme_recoloursAtOnce_andPersists() {
        openSettings()
        // Below 0.5 means dark text, so the light scheme is in use before the switch.
        assertTrue(textLuminance(R.string.theme_dark) < 0.5f)
        click(R.string.theme_dark)
        // No recreate happens in between, so the dark scheme has to apply at once.
        assertTrue("text turns light on the dark scheme", textLuminance(R.string.theme_dark) > 0.5f)
        // A new SettingsViewModel is what the next start reads.
        assertEquals(ThemeMode.DARK, SettingsViewModel(app).themeMode.value)
    }

    @Test
    fun dynamicColourSwitch_flipsAndPersists() {
        openSettings()
        // onNode expects exactly one toggleable node on the screen and fails if there are none or
        // several.
        rule.onNode(isToggleable()).performScrollTo().assertIsOff().performClick().assertIsOn()
        assertTrue(SettingsViewModel(app).dynamicColorEnabled.value)
    }

    @Test
    fun discoveryMethod_choiceIsPersisted() {
        openSettings()
        click(R.string.udp_broadcast)
        // A new DiscoveryManager reads the stored method, which shows the choice was persisted.
        assertEquals(DiscoveryMethod.BROADCAST, DiscoveryManager(app).method.value)
    }

    @Test
    fun connectionSection_showsServerNameAndVersion_reconnectDisconnectAndReconnectAgain() {
        rule.waitConnected()
        openSettings()
        rule.waitShown(rule.str(R.string.connected_with_name, "Stand-in PC", "1.0.0"))
        // Kept to compare by identity, since an equal-looking state could still be the old object.
        val before = connVM.connectionState.value
        click(R.string.reconnect)
        // Only a fresh authentication makes a new Connected state.
        rule.eventually { connVM.connectionState.value.let { it is ConnectionState.Connected && it !== before } }
        click(R.string.disconnect)
        rule.waitShown(rule.str(R.string.no_server_connected))
        // Zero authenticated sessions on the server confirms that disconnect closed the session on
        // the PC side, not only in the UI.
        rule.eventually { server.pc.authenticatedSessions == 0 }
        // With no current server left, reconnect takes the last one.
        click(R.string.reconnect)
        rule.waitConnected()
    }

    @Test
    fun repair_forgetsTokenAndLeadsToPairing() {
        rule.waitConnected()
        openSettings()
        click(R.string.repair_label)
        rule.eventually { connVM.connectionState.value is ConnectionState.PairingNeeded }
        // The token stored for this server is gone, so the next connection must pair again.
        assertNull(app.container.pairingManager.getToken(server.entry.key))
        // The pairing route hides the bottom tabs.
        rule.eventually { !rule.shows(rule.str(R.string.tab_settings)) }
    }

    @Test
    fun woleGateway_testReportsWoken_andOfflineWakeReachesGateway() {
        // A zero minimum interval lets both the test request and the later offline wake reach the
        // gateway; "right" is the token it accepts.
        val wole = WoleGatewayStandIn("right", minIntervalMs = 0).start()
        try {
            rule.waitConnected()
            openSettings()
            enterWole("127.0.0.1", wole.port, "right")
            click(R.string.wole_test_hint)
            rule.waitShown(rule.str(R.string.wole_test_woken))
            click(R.string.disconnect)
            rule.onNodeWithText(rule.str(R.string.tab_dashboard)).performClick()
            rule.onNodeWithText(rule.str(R.string.wake_pc_btn)).performClick()
            // Two wakes are expected: one from the test button and one from the dashboard's wake
            // button after disconnecting.
            rule.eventually { wole.wakeCount == 2 }
            rule.waitShown(rule.str(R.string.wake_waiting))
        } finally {
            wole.stop()
        }
    }

    @Test
    fun woleGateway_emptyHostRefused_wrongTokenReportsBadToken() {
        val wole = WoleGatewayStandIn("right").start()
        try {
            openSettings()
            enterWole("", wole.port, "right")
            rule.waitShown(rule.str(R.string.wole_incomplete))
            // The incomplete input is refused and nothing is stored as the gateway.
            assertNull(app.container.pairingManager.getWole())
            // A token other than the gateway's own makes the test action report a bad token.
            enterWole("127.0.0.1", wole.port, "wrong")
            click(R.string.wole_test_hint)
            rule.waitShown(rule.str(R.string.wole_test_bad_token))
        } finally {
            wole.stop()
        }
    }

    /**
     * Clears each field and types only non-empty values, so an empty host leaves that field blank.
     * The port is entered as decimal text, and the form is confirmed last.
     */
    private fun enterWole(host: String, port: Int, token: String) {
        for ((label, value) in listOf(R.string.wole_host to host, R.string.wole_port to "$port", R.string.wole_token to token)) {
            rule.onNodeWithText(rule.str(label)).performScrollTo().performTextClearance()
            if (value.isNotEmpty()) rule.onNodeWithText(rule.str(label)).performTextInput(value)
        }
        click(R.string.wole_confirm)
    }
}
