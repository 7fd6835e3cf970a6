/*
 * Drives the Devices tab of MainActivity against the PC server that PcServerRule starts and pairs
 * beforehand. Each UI action is checked by polling the server's recorded state with
 * rule.eventually. Every test starts from openDevices, which waits for the connection, switches to
 * the tab and waits for the device list. Small helpers find a device by id across the output and
 * input lists, click on label text, open a card's long-press menu and detect the default badge.
 * Screen and server are checked together, so a pass shows that the command reached the PC and that
 * the app redrew from the answer.
 */
package de.allelin.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import de.allelin.app.vm.AudioViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough for every card at once; a width qualifier would freeze dialogs with a text field
// (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class DevicesTest {
    /**
     * Order 0 makes the server start, and pairing finish, before the order-1 rule launches
     * MainActivity, so the app finds a paired last server on its first start.
     */
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val pc get() = server.pc
    /**
     * Throws NoSuchElementException when no device in either list has the id, so a mistyped id
     * fails the test instead of passing.
     */
    private fun device(id: String) = (pc.outputDevices + pc.inputDevices).first { it.id == id }
    // On the text itself: a card's centre is its slider.
    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()
    /**
     * Long-pressing the device label opens its context menu; item is a string resource id, and the
     * text it names is then clicked.
     */
    private fun menu(device: String, item: Int) {
        rule.onNodeWithText(device, useUnmergedTree = true).performTouchInput { longClick() }
        click(rule.str(item))
    }
    /**
     * Uses the merged tree, so a match needs one node that carries both the device name and the
     * default badge; a badge on another card gives an empty result.
     */
    private fun marked(device: String) =
        rule.onAllNodes(hasText(device) and hasText(rule.str(R.string.badge_standard))).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun openDevices() {
        rule.waitConnected()
        click(rule.str(R.string.tab_devices))
        rule.waitShown("Headset")
    }

    @Test
    fun bothListsMarkTheDefault_tapSetsDefault_undoRestoresIt() {
        // Before any tap, the server reports the speakers as the output default.
        assertTrue(marked("Lautsprecher") && !marked("Headset"))
        click("Headset")
        rule.eventually { pc.defaultOutput == "out-headset" && marked("Headset") }
        rule.waitShown(rule.str(R.string.action_undo))
        click(rule.str(R.string.action_undo))
        // Undo sends the previous default back, so the server returns to out-speakers and the
        // badge moves with it.
        rule.eventually { pc.defaultOutput == "out-speakers" && marked("Lautsprecher") }

        // Switching the segment to inputs checks that the input list marks its own default,
        // separately from the outputs.
        click(rule.str(R.string.devices_segment_input))
        rule.waitShown("Mikrofon")
        assertTrue(marked("Mikrofon") && !marked("Headset-Mikrofon"))
    }

    @Test
    fun volumeAndMuteReachPc() {
        // The first card is the speakers'.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), useUnmergedTree = true)[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        // SetProgress sets 0.25 directly, with no drag position to round, so exact float equality
        // is expected on the server.
        rule.eventually { device("out-speakers").volume == 0.25f }
        // Index 0 relies on the same ordering as the slider above, where the speakers card comes
        // first.
        rule.onAllNodesWithContentDescription(rule.str(R.string.mute))[0].performClick()
        rule.eventually { device("out-speakers").muted }
    }

    @Test
    fun detailsAndRename_nameSurvivesRestart_emptyNameRestoresOwn() {
        menu("Headset", R.string.devices_menu_details)
        // The details dialog shows its label followed by the raw device id.
        rule.waitShown(rule.str(R.string.devices_details_id) + " out-headset")
        click(rule.str(R.string.cancel))

        menu("Headset", R.string.devices_menu_rename)
        rule.onNode(hasSetTextAction()).performTextReplacement("Kopfhörer")
        click(rule.str(R.string.ok))
        rule.waitShown("Kopfhörer")
        // Recreating the activity shows that the custom name is stored outside the composition,
        // not only held in screen state.
        rule.activityRule.scenario.recreate()
        rule.waitShown("Kopfhörer")
        assertFalse(rule.shows("Headset"))

        menu("Kopfhörer", R.string.devices_menu_rename)
        // Replacing the name with empty text clears the custom name, and the card falls back to
        // the name the PC reports.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        click(rule.str(R.string.ok))
        rule.waitShown("Headset")
        assertFalse(rule.shows("Kopfhörer"))
    }

    @Test
    fun showApps_fromAppsRowAndFromMenu_opensMixerFilteredOnDevice() {
        // Routes app 1234 (Spotify) to the headset through the view model, so the headset card's
        // apps row counts one app.
        rule.vm<AudioViewModel>().setAppDevice(1234, "out-headset", "render")
        val appsRow = rule.str(R.string.devices_apps_count, 1)
        rule.waitShown(appsRow)
        // Shared check for both entry points: the filter chip names the headset, and only the
        // routed app stays listed.
        fun mixerFilteredOnHeadset() {
            rule.waitShown(rule.str(R.string.filter_on_device_short, "Headset"))
            rule.waitShown("Spotify")
            assertFalse(rule.shows("Firefox"))
        }
        click(appsRow)
        mixerFilteredOnHeadset()

        // The Mixer consumed the first filter, so the same device works again.
        click(rule.str(R.string.tab_devices))
        rule.waitShown("Headset")
        menu("Headset", R.string.devices_menu_show_apps)
        mixerFilteredOnHeadset()
    }
}
