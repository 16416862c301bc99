package com.cyrizo.app.ui.shell

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.cyrizo.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellNavigationTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() = rule.passStart()

    @Test
    fun tabSwitchAndBackReturns() {
        rule.tab("Clean").performClick()
        rule.tab("Clean").assertIsSelected()
        rule.back()
        rule.tab("Health").assertIsSelected()
    }

    @Test
    fun toolOpensAndBackReturns() {
        rule.scrollAndClick("App Forensic History")
        rule.onNodeWithContentDescription("Back").assertExists()
        // Detail screens have no bottom bar.
        rule.tab("Health").assertDoesNotExist()
        rule.back()
        rule.onNodeWithContentDescription("Back").assertDoesNotExist()
        rule.tab("Health").assertIsSelected()
    }

    @Test
    fun backPopsDetailFirstThenTabsInReverseOrderThenLeaves() {
        rule.tab("Clean").performClick()
        rule.tab("Max").performClick()
        rule.openSettings()
        rule.back()
        rule.tab("Max").assertIsSelected()
        rule.back()
        rule.tab("Clean").assertIsSelected()
        rule.back()
        rule.tab("Health").assertIsSelected()
        assertFalse(rule.activity.isFinishing)
        rule.back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun desktopLayoutShowsGridAndTileOpensItsTab() {
        val prefs = rule.activity.getSharedPreferences("cyrizo_ui", Context.MODE_PRIVATE)
        rule.openSettings()
        rule.scrollAndClick("Desktop Icons")
        rule.back()
        assertEquals("DESKTOP", prefs.getString("layout_style", null))
        assertTrue(rule.shows("Large Files"))
        rule.tab("Clean").assertDoesNotExist()

        rule.scrollAndClick("Max X-Ray")
        rule.tab("Max").assertIsSelected()
        assertEquals("SETTINGS", prefs.getString("layout_style", null))
        // A tab reached from the desktop goes back to the desktop.
        rule.back()
        rule.tab("Max").assertDoesNotExist()
        assertTrue(rule.shows("Max X-Ray"))
        assertEquals("DESKTOP", prefs.getString("layout_style", null))
    }
}
