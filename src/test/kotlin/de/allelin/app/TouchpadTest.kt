/*
 * Drives the Touchpad tab against the PC server. It covers enabling input, moving the pointer with
 * a scaled drag, tapping, the three mouse buttons, centring the cursor, persisting sensitivity and
 * turning input off when the server goes away. All assertions read what the server recorded, in
 * order.
 */
package de.allelin.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import de.allelin.app.vm.ConnectionViewModel
import de.allelin.app.vm.InputViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The touchpad tab driving the stand-in PC's mouse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class TouchpadTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun activateMoveTapButtonsCentreSensitivity_andDeactivateOnConnectionLoss() {
        val pc = server.pc
        rule.waitConnected()
        rule.onNodeWithText(rule.str(R.string.tab_touchpad)).performClick()
        // The tab's only toggleable node is the activation switch.
        rule.onNode(isToggleable()).performClick()
        rule.eventually { pc.inputActive }

        // 1.5 is a slider step; it scales the drag, and the fractions carry over to the next move.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        val pad = rule.onNodeWithText(rule.str(R.string.touchpad_hint))
        // At 1.5, the first move of (15, 5) gives 22.5 and 7.5, so (22, 7) is sent and 0.5 remains
        // on each axis. The second move of (5, 5) gives 7.5 plus 0.5, which sends (8, 8).
        pad.performTouchInput { down(center); moveBy(Offset(15f, 5f)); moveBy(Offset(5f, 5f)); up() }
        rule.eventually { pc.mouseMoves.size == 2 }
        assertEquals(listOf(22 to 7, 8 to 8), pc.mouseMoves)

        // A touch taken away before the finger lifts is no tap.
        pad.performTouchInput { down(center); cancel() }
        pad.performTouchInput { click(center) }
        for (b in listOf("L" to "left", "M" to "middle", "R" to "right")) rule.onNodeWithText(b.first).performClick()
        // The tap's left click, then L, M and R, each pressed and released.
        val pressed = listOf("left", "left", "middle", "right").flatMap { listOf(it to true, it to false) }
        rule.eventually { pc.mouseButtons.size == pressed.size }
        assertEquals(pressed, pc.mouseButtons)

        rule.onNodeWithText(rule.str(R.string.touchpad_center)).performClick()
        // runCatching turns the throwing assertExists into a condition that can be polled; (960,
        // 540) is the centre the PC reports.
        rule.eventually { runCatching { rule.onNodeWithText("(960, 540)").assertExists() }.isSuccess }
        assertEquals(960 to 540, pc.cursor)

        val connVM = rule.vm<ConnectionViewModel>()
        // A fresh InputViewModel reads 1.5, so the slider value was stored.
        assertEquals(1.5f, InputViewModel(rule.activity.application, connVM).sensitivity)

        // Stopping the server drops the connection, and input must then switch off.
        pc.stop()
        rule.eventually { !rule.vm<InputViewModel>().active.value }
    }
}
