/*
 * Checks the first screen after launch. The app title and all six tabs must be present, and the
 * app must then connect on its own to the server that PcServerRule paired and stored as its last
 * server.
 */
package de.allelin.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val server = PcServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnDashboardWithTopBarAndTabs_andReconnectsToLastServer() {
        rule.onNodeWithText(rule.str(R.string.app_name)).assertExists()
        for (tab in listOf(R.string.tab_dashboard, R.string.tab_devices, R.string.tab_mixer, R.string.tab_touchpad, R.string.tab_system, R.string.tab_settings)) {
            rule.onNodeWithText(rule.str(tab)).assertExists()
        }
        // No connect action is taken here; the connection comes only from the stored last server.
        rule.waitConnected()
        // The server chip shows the connected host.
        rule.onNodeWithText("127.0.0.1").assertExists()
    }
}
