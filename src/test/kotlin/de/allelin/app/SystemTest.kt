/*
 * Covers the dashboard's quick controls and the System tab: status from the PC, live status
 * pushes, the offline state, scheduled power actions and the sleep timer. start() waits for the
 * connection and the first status, optionally switches tab, and then waits for the hostname, so
 * later checks see loaded data. tap waits for a control before scrolling to it and clicking the
 * first match. chip picks a selectable option, and confirmInDialog restricts the match to dialog
 * content, since a dialog button can carry the same label as the button that opened it. Server
 * fields record what the app sent, and the fire methods make the PC finish a timer at once.
 */
package de.allelin.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.SystemViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val pc get() = server.pc

    /**
     * Uses the merged tree and is true when at least one node matches.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String, substring: Boolean = false) = shows(hasText(text, substring))
    private fun waitShown(text: String, substring: Boolean = false) = rule.eventually { shows(text, substring) }
    /** Acts once the control is there: the screen follows the app's state a moment after the PC's. */
    private fun tap(matcher: SemanticsMatcher, scroll: Boolean = true) {
        rule.eventually { shows(matcher) }
        // onFirst takes the first of several matches instead of failing; confirmInDialog turns
        // scrolling off.
        rule.onAllNodes(matcher).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }
    private fun click(text: String) = tap(hasText(text) and hasClickAction())
    private fun chip(text: String) = tap(hasText(text) and isSelectable())
    private fun confirmInDialog(label: String) = tap(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog()), scroll = false)
    /**
     * Builds labels such as 15 followed by the minutes unit string, the form in which presets and
     * confirmations show a duration.
     */
    private fun minutes(n: Int) = "$n ${rule.str(R.string.st_minutes)}"
    /** The PC pushes a started countdown before it answers the app's call; lets that answer land before the PC fires. */
    private fun letTheAnswerLand() { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() }

    /** Connected, with the stand-in's status loaded; on the System tab when [systemTab]. */
    private fun start(systemTab: Boolean) {
        rule.waitConnected()
        val systemVM = rule.vm<SystemViewModel>()
        // Status arrives after connecting; the hostname is read from it only once it is non-null.
        rule.eventually { systemVM.status.value != null }
        if (systemTab) rule.onNodeWithText(rule.str(R.string.tab_system)).performClick()
        waitShown(systemVM.status.value!!.hostname!!)
    }

    @Test
    fun dashboardShowsVolumePlayerStatus_andItsControlsReachThePc() {
        start(systemTab = false)
        // The 50 % volume and the player title come from the server's initial state.
        waitShown("50 %")
        waitShown("Morgenlicht")
        rule.onNodeWithText(rule.str(R.string.system_summary)).assertExists()

        rule.onNodeWithContentDescription(rule.str(R.string.louder)).performClick()
        // One louder step from 0.50 lands near 0.55; the range allows for float error.
        rule.eventually { pc.masterVolume in 0.54f..0.56f }
        click(rule.str(R.string.qa_mute))
        rule.eventually { pc.muted }
        rule.onNodeWithContentDescription("Wiedergabe").performScrollTo().performClick()
        rule.eventually { pc.players.single().state == "playing" }
        click(rule.str(R.string.qa_lock))
        rule.eventually { pc.lockCount == 1 }
        waitShown(rule.str(R.string.power_locked_snack))
    }

    @Test
    fun statusEventsKeepTheShownStatusLive() {
        start(systemTab = true)
        // The stand-in pushes system.status every second; the shown uptime moves on.
        fun texts() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        val first = texts()
        // Allows 15 s, more than the default 10 s, for a pushed status to change what is shown.
        rule.eventually(15_000) { texts() != first }
    }

    @Test
    fun offlineTheSystemTabOffersNoPowerOrTimerControls() {
        start(systemTab = true)
        // Disconnecting through the view model while the server keeps running puts the app alone
        // into its offline state.
        rule.runOnUiThread { rule.vm<ConnectionViewModel>().disconnect() }
        waitShown(rule.str(R.string.power_offline_hint))
        waitShown(rule.str(R.string.st_offline_hint))
        // Offline, neither the lock button nor the timer start button may be present.
        assertFalse(shows(rule.str(R.string.power_lock)) || shows(rule.str(R.string.st_start)))
    }

    @Test
    fun shutdownIn30sAfterConfirming_showsCountdown_cancels_andAPushedFiringClearsIt() {
        start(systemTab = true)
        chip(rule.str(R.string.delay_30s))
        click(rule.str(R.string.power_shutdown))
        rule.onNodeWithText(rule.str(R.string.confirm_shutdown_msg)).assertExists()
        confirmInDialog(rule.str(R.string.power_shutdown))
        rule.eventually { pc.powerAction.active && pc.powerAction.action == "shutdown" }
        assertEquals(30L, pc.powerAction.totalSec)
        // The prefix 0: matches any countdown below one minute, as a 30 s action shows, so the
        // check does not depend on the exact second.
        val scheduled = rule.str(R.string.power_scheduled_shutdown, "0:")
        waitShown(scheduled, substring = true)

        click(rule.str(R.string.cancel))
        // Cancel must both stop the action on the PC and remove the countdown text.
        rule.eventually { !pc.powerAction.active && !shows(scheduled, substring = true) }
        waitShown(rule.str(R.string.power_cancelled_snack))
        // The snackbar would cover the buttons at the bottom.
        rule.eventually { !shows(rule.str(R.string.power_cancelled_snack)) }

        // A restart scheduled again and run by the PC disappears through the pushed change.
        chip(rule.str(R.string.delay_5min))
        click(rule.str(R.string.power_restart))
        confirmInDialog(rule.str(R.string.power_restart))
        // Accepts the countdown at 5:00 or any 4:xx, which covers the first seconds after the
        // start.
        val restartCountdown = hasText(rule.str(R.string.power_scheduled_restart, "5:00")) or
            hasText(rule.str(R.string.power_scheduled_restart, "4:"), substring = true)
        rule.eventually { shows(restartCountdown) }
        letTheAnswerLand()
        // Runs the restart on the PC at once; the countdown can then disappear only through the
        // change the PC pushes.
        pc.firePowerActionNow()
        rule.eventually { !shows(restartCountdown) }
        // Only the restart fired, because the cancelled shutdown never ran.
        assertEquals(listOf("restart"), pc.firedPowerActions)
    }

    @Test
    fun sleepTimerPresetAndCustom_refusesEmptyOrZero_countsDown_andShowsTheFiredMessage() {
        start(systemTab = true)
        chip(minutes(15))
        click(rule.str(R.string.st_start))
        rule.onNodeWithText(rule.str(R.string.st_confirm_shutdown, minutes(15))).assertExists()
        confirmInDialog(rule.str(R.string.st_start))
        // 15 minutes is 900 s.
        rule.eventually { pc.sleepTimer.active && pc.sleepTimer.totalSec == 900L }
        // Either the full time or one second less, depending on when the first tick is seen.
        rule.eventually { shows(hasText("15:00") or hasText("14:59")) }
        click(rule.str(R.string.st_cancel))
        rule.eventually { !pc.sleepTimer.active }

        chip(rule.str(R.string.st_action_sleep))
        chip(rule.str(R.string.st_custom_time))
        val ok = rule.str(R.string.st_custom_ok)
        // Confirming with an empty minutes field must show the error.
        confirmInDialog(ok)
        waitShown(rule.str(R.string.st_custom_error))
        val minutesField = rule.onNode(hasSetTextAction() and hasText(rule.str(R.string.st_minutes)))
        minutesField.performTextInput("0")
        // Typing removes the error at once, before any confirm.
        assertFalse(shows(rule.str(R.string.st_custom_error)))
        confirmInDialog(ok)
        // Zero minutes is refused as well.
        waitShown(rule.str(R.string.st_custom_error))
        // The digits are appended to the existing 0, so the field holds 045, which must be read as
        // 45 minutes.
        minutesField.performTextInput("45") // "045"
        confirmInDialog(ok)
        rule.eventually { !shows(ok) }
        click(rule.str(R.string.st_start))
        rule.onNodeWithText(rule.str(R.string.st_confirm_sleep, minutes(45))).assertExists()
        confirmInDialog(rule.str(R.string.st_start))
        // 45 minutes is 2700 s.
        rule.eventually { pc.sleepTimer.active && pc.sleepTimer.totalSec == 2700L }
        rule.eventually { shows(hasText("45:00") or hasText("44:59")) }

        letTheAnswerLand()
        pc.fireSleepTimerNow()
        waitShown(rule.str(R.string.st_fired_sleep))
        // Firing the timer with the sleep action makes the PC count exactly one sleep.
        assertEquals(1, pc.sleepCount)
        rule.eventually { !shows(hasText("45:00") or hasText("44:59")) }
    }
}
