/*
 * Robolectric tests that launch MainActivity against PcServerRule's server and drive the
 * connection screens through Compose UI nodes. ConnectionTest starts unpaired: manual add with a
 * wrong and then a right pairing code, and UDP and mDNS discovery that end in pairing. It also
 * checks that a fresh ConnectionViewModel reconnects with the stored token. ServerListTest starts
 * paired: a refused token, the add screen surviving another connect, and removing saved servers
 * with confirmation. Both helpers reach their screens through the Settings tab.
 */
package de.allelin.app

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import de.allelin.app.discovery.DiscoveryManager
import de.allelin.app.discovery.DiscoveryMethod
import de.allelin.app.discovery.MdnsDiscovery
import de.allelin.app.model.ServerEntry
import de.allelin.app.state.ConnectionState
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.stubs.NsdAnnouncer
import de.allelin.stubs.UdpAnnouncer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens a sub-route through its button on the Settings tab. */
private fun AppRule.openFromSettings(id: Int) {
    // Switches to Settings first. filterToOne(hasClickAction()) picks the clickable node, because
    // other nodes may show the same text.
    onNodeWithText(str(R.string.tab_settings)).performClick()
    onAllNodesWithText(str(id)).filterToOne(hasClickAction()).performScrollTo().performClick()
}

private fun AppRule.scrollClick(id: Int) = onNodeWithText(str(id)).performScrollTo().performClick()


/** A new user: no server saved, the stand-in running. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    // paired = false makes the server require a pairing code on first connect.
    @get:Rule(order = 0)
    val server = PcServerRule(paired = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // Getters, so each read goes to the current view model and server list.
    private val connVM get() = rule.vm<ConnectionViewModel>()
    private val saved get() = connVM.pairing.serverList.value

    @Test
    fun manualAdd_pairsWithPrintedCode_andNextStartUsesStoredToken() {
        rule.openFromSettings(R.string.connection_title)
        // Adding with empty fields must save nothing and stay disconnected.
        rule.scrollClick(R.string.add_and_connect)
        rule.waitForIdle()
        assertTrue(saved.isEmpty())
        assertEquals(ConnectionState.Disconnected, connVM.connectionState.value)

        rule.onNodeWithText(rule.str(R.string.ip_address)).performTextInput("127.0.0.1")
        // Replaced rather than typed, so any text already in the port field is overwritten.
        rule.onNodeWithText(rule.str(R.string.port)).performTextReplacement("${server.pc.port}")
        rule.scrollClick(R.string.add_and_connect)
        rule.waitShown(rule.str(R.string.pairing_required))
        // The entry is saved as soon as the connect starts, before pairing succeeds.
        assertEquals(listOf(server.entry), saved)
        rule.onNodeWithText(rule.str(R.string.pairing_connect_to, server.entry.key)).assertExists()

        val code = rule.onNodeWithText(rule.str(R.string.pairing_code_label))
        // Picks a code that is sure to differ from the real one, so this attempt must fail.
        code.performTextInput(if (server.pc.pairingCode == "000000") "111111" else "000000")
        rule.onNodeWithText(rule.str(R.string.connect)).performClick()
        rule.eventually { connVM.pairingError.value != null }
        rule.onNodeWithText(connVM.pairingError.value!!).assertExists()
        assertFalse(connVM.isConnected)

        code.performTextReplacement(server.pc.pairingCode)
        rule.onNodeWithText(rule.str(R.string.connect)).performClick()
        rule.waitConnected()
        // Pairing and then the connection screen close, back to the tabs.
        rule.waitShown(rule.str(R.string.tab_dashboard))
        rule.onNodeWithText(rule.str(R.string.ip_address)).assertDoesNotExist()

        // Next start: fresh view models over the same storage authenticate with the stored token.
        val store = ViewModelStore()
        try {
            val factory = ViewModelProvider.AndroidViewModelFactory(rule.activity.application)
            // A second ConnectionViewModel in its own store, sharing the app's storage with the
            // first.
            val next = ViewModelProvider(store, factory)[ConnectionViewModel::class.java]
            rule.eventually { next.isConnected }
        } finally {
            // Clearing the store ends the second view model so it does not outlive the test.
            store.clear()
        }
    }

    @Test
    fun udpDiscovery_listsAnnouncedServer_andConnectsOnTap() {
        rule.openFromSettings(R.string.connection_title)
        rule.scrollClick(R.string.udp_broadcast)
        rule.scrollClick(R.string.discover)
        // The announcer starts after Discover is tapped, so the app is already listening; stop
        // runs in finally.
        val udp = UdpAnnouncer(NAME, server.pc.port).start()
        try {
            tapFoundServer()
        } finally {
            udp.stop()
        }
    }

    @Test
    fun mdnsDiscovery_persistsChoice_listsResolvedService_andConnectsOnTap() {
        rule.openFromSettings(R.string.connection_title)
        rule.scrollClick(R.string.udp_broadcast)
        rule.scrollClick(R.string.mdns)
        // A new manager reads the method as the next start would.
        assertEquals(DiscoveryMethod.MDNS, DiscoveryManager(rule.activity).method.value)
        rule.scrollClick(R.string.discover)
        // The announcement must be accepted before the app can resolve and list it.
        assertTrue(NsdAnnouncer.answer(rule.activity, MdnsDiscovery.SERVICE_TYPE, NAME, "127.0.0.1", server.pc.port))
        tapFoundServer()
    }

    /** Tapping a found server saves it and connects: the stand-in asks for pairing. */
    private fun tapFoundServer() {
        rule.waitShown(NAME)
        rule.onNodeWithText(NAME).performScrollTo().performClick()
        // PairingNeeded is compared by value, so it must carry exactly the server's entry.
        rule.eventually { connVM.connectionState.value == ConnectionState.PairingNeeded(server.entry) }
        assertEquals(listOf(server.entry), saved)
        rule.waitShown(rule.str(R.string.pairing_required))
    }

    private companion object {
        /**
         * A name no other node shows, so waitShown and the click find only the discovered server.
         */
        const val NAME = "Stand-in PC (ConnectionTest)"
    }
}

/** The app paired with the stand-in, as after an earlier session. */
@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val connVM get() = rule.vm<ConnectionViewModel>()
    private val saved get() = connVM.pairing.serverList.value

    @Test
    fun refusedToken_leadsToPairing() {
        rule.waitConnected()
        // Overwrites the stored token with one the server refuses, so the reconnect must fall back
        // to pairing.
        connVM.pairing.saveToken(server.entry.key, "refused")
        connVM.reconnect()
        rule.waitShown(rule.str(R.string.pairing_required))
        assertEquals(ConnectionState.PairingNeeded(server.entry), connVM.connectionState.value)
    }

    @Test
    fun emptyAdd_leavesConnectionScreenOpenWhenAnotherConnectFinishes() {
        rule.waitConnected()
        connVM.disconnect()
        rule.openFromSettings(R.string.connection_title)
        rule.scrollClick(R.string.add_and_connect)
        // Another connect finishes while the empty add screen is open; the screen must stay open
        // afterwards.
        connVM.reconnect()
        rule.waitConnected()
        rule.waitForIdle()
        rule.onNodeWithText(rule.str(R.string.ip_address)).assertExists()
    }

    @Test
    fun serverList_connects_andRemovesAfterConfirm() {
        rule.waitConnected()
        // A second saved entry on port 1 so the list holds two servers.
        val other = ServerEntry("127.0.0.1", 1)
        connVM.pairing.addServer(other)
        connVM.disconnect()
        rule.openFromSettings(R.string.manage_servers)
        // The first Connect button belongs to server.entry, the first saved server.
        rule.onAllNodesWithText(rule.str(R.string.connect))[0].performClick()
        rule.waitConnected()

        val remove = rule.onAllNodesWithContentDescription(rule.str(R.string.remove))
        // remove[1] belongs to the other entry. Cancel must keep both entries, and only the second
        // click with confirm removes it.
        remove[1].performClick()
        rule.onNodeWithText(rule.str(R.string.remove_server_msg, other.host, other.port)).assertExists()
        rule.onNodeWithText(rule.str(R.string.cancel)).performClick()
        rule.waitForIdle()
        assertEquals(listOf(server.entry, other), saved)
        remove[1].performClick()
        rule.onNodeWithText(rule.str(R.string.remove)).performClick()
        rule.eventually { saved == listOf(server.entry) }

        // Removing the connected server shows its own message and must also disconnect.
        remove[0].performClick()
        rule.onNodeWithText(rule.str(R.string.remove_server_current_msg, server.entry.host, server.entry.port)).assertExists()
        rule.onNodeWithText(rule.str(R.string.remove)).performClick()
        rule.eventually { saved.isEmpty() && connVM.connectionState.value == ConnectionState.Disconnected }
        rule.onNodeWithText(rule.str(R.string.no_saved_servers)).assertExists()
    }
}
