package de.allelin.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnDashboardWithTopBarAndTabs() {
        rule.onNodeWithText(rule.activity.getString(R.string.app_name)).assertExists()
        for (tab in listOf(R.string.tab_dashboard, R.string.tab_devices, R.string.tab_mixer, R.string.tab_touchpad, R.string.tab_system, R.string.tab_settings)) {
            rule.onNodeWithText(rule.activity.getString(tab)).assertExists()
        }
    }
}
