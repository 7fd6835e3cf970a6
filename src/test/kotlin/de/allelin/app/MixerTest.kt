/*
 * Exercises the Mixer tab against the PC server. It covers listing apps, dragging and muting a
 * per-app slider, routing an app to another output, and narrowing the list by search and filters.
 * Each test begins in openMixer, which waits for the connection and for the first app to appear.
 * Checks poll both the server's mixer entries, found by id through mixer(), and what the screen
 * shows, so each one confirms a full round trip. The tall-screen config means a row that is absent
 * was filtered out, not scrolled away.
 */
package de.allelin.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import de.allelin.app.vm.AudioViewModel
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough to show all three apps at once, so a missing row means filtered out; height only,
// since a width qualifier freezes dialogs with a text field (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class MixerTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val pc get() = server.pc
    /**
     * first throws when the server holds no mixer with that id.
     */
    private fun mixer(id: String) = pc.mixers.first { it.id == id }
    // On the text itself: a row's centre is its slider.
    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()

    @Before
    fun openMixer() {
        rule.waitConnected()
        click(rule.str(R.string.tab_mixer))
        rule.waitShown("Spotify")
    }

    @Test
    fun listsApps_dragAndMuteReachPc() {
        listOf("Firefox", "Discord").forEach { rule.onNodeWithText(it).assertExists() }
        // The first slider is Spotify's (0.8); dragging it down sends the value where it is let go.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), useUnmergedTree = true)[0]
            .performTouchInput { swipe(Offset(width * 0.8f, centerY), Offset(width * 0.3f, centerY)) }
        val vm = rule.vm<AudioViewModel>()
        // A value below 0.5 proves the drag went down. Matching the view model's first mixer
        // volume shows that the PC kept the release position, not an intermediate one.
        rule.eventually { mixer("1234").volume < 0.5f && mixer("1234").volume == vm.state.value.mixers[0].volume }
        rule.onAllNodesWithContentDescription(rule.str(R.string.mute))[0].performClick()
        rule.eventually { mixer("1234").muted }
        // After muting, the button's description becomes the unmute string, so index 0 again finds
        // Spotify's row.
        rule.onAllNodesWithContentDescription(rule.str(R.string.unmute))[0].performClick()
        rule.eventually { !mixer("1234").muted }
    }

    @Test
    fun routesAppToSecondOutput_thenResets() {
        click("Spotify")
        click(rule.str(R.string.menu_pick_output))
        // The picker marks the system default.
        rule.onNodeWithText("Lautsprecher" + rule.str(R.string.device_standard_suffix)).assertExists()
        click("Headset")
        val routed = rule.str(R.string.output) + ": Headset"
        // Routing adds an output line to the row; the reset below must clear both the server's
        // routed id and that line.
        rule.eventually { mixer("1234").routedOutputDeviceId == "out-headset" && rule.shows(routed) }
        click("Spotify")
        click(rule.str(R.string.menu_reset_routing))
        rule.eventually { mixer("1234").routedOutputDeviceId == null && !rule.shows(routed) }
    }

    @Test
    fun searchAndFiltersNarrowTheList_noMatchOffersToClear() {
        // Muting Firefox (mixer 2345) from the PC side and routing Discord (3456) to the headset
        // set up the filter cases below.
        pc.setMixerFromPc("2345", muted = true)
        rule.vm<AudioViewModel>().setAppDevice(3456, "out-headset", "render")
        rule.eventually { mixer("3456").routedOutputDeviceId != null }

        // Passes only when each of the three apps is shown exactly when it is named; an empty call
        // expects none of them.
        fun only(vararg names: String) = rule.eventually {
            listOf("Spotify", "Firefox", "Discord").all { rule.shows(it) == (it in names) }
        }
        // The lowercase query still finds Firefox, so matching ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("fire")
        only("Firefox")
        rule.onNodeWithContentDescription(rule.str(R.string.clear_search)).performClick()
        only("Spotify", "Firefox", "Discord")

        // Active leaves out Discord here, and muted then keeps only Firefox.
        click(rule.str(R.string.filter_active))
        only("Spotify", "Firefox")
        click(rule.str(R.string.filter_muted))
        only("Firefox")
        // Resetting to all before picking a device keeps the device case apart from the status
        // filters.
        click(rule.str(R.string.filter_all))
        click(rule.str(R.string.device_filter_title))
        click("Headset")
        only("Discord")
        rule.onNodeWithText(rule.str(R.string.filter_on_device_short, "Headset")).assertExists()

        // Muted and on the headset: nothing matches, and the offered reset shows all again.
        click(rule.str(R.string.filter_muted))
        only()
        // Only Discord would remain if the device filter stayed on, so seeing all three shows that
        // both the status and the device filter were reset.
        click(rule.str(R.string.clear_filter))
        only("Spotify", "Firefox", "Discord")
    }
}
