package com.cyrizo.app.ui.shell

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.cyrizo.app.MainActivity
import com.cyrizo.app.core.logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellSettingsTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = rule.activity.getSharedPreferences("cyrizo_ui", Context.MODE_PRIVATE)

    @Before
    fun start() {
        rule.passStart()
        rule.openSettings()
    }

    @Test
    fun skinPickSavesAndSwitchesLauncherAlias() {
        rule.scrollAndClick("Green")
        assertEquals("GREEN", prefs.getString("color_skin", null))
        val pm = rule.activity.packageManager
        fun state(alias: String) =
            pm.getComponentEnabledSetting(ComponentName(rule.activity, "com.cyrizo.app.MainActivity$alias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Green"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Blue"))
    }

    @Test
    fun darkModeChoicePersistsAcrossRestart() {
        rule.scrollAndClick("Light")
        assertFalse(prefs.getBoolean("dark_mode", true))

        rule.activityRule.scenario.recreate()
        // The splash plays again; the disclosures were already accepted.
        rule.mainClock.advanceTimeBy(SPLASH_MS)
        rule.openSettings()
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Light"))
        rule.onNode(hasText("Light") and isSelected()).assertExists()
    }

    @Test
    fun logsCopyAndClear() {
        AppLogger.i(AppLogger.Category.UI, "shell marker")
        rule.scrollAndClick("Copy logs")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertTrue(clip!!.getItemAt(0).text.contains("shell marker"))

        // The copy's snackbar sits over the button row until it times out.
        rule.mainClock.advanceTimeBy(5_000)
        rule.scrollAndClick("Clear all logs")
        rule.onNodeWithText("Delete all logs").performClick()
        rule.waitForIdle()
        val left = AppLogger.recentEntries().map { it.message }
        assertEquals("Support logs cleared by user", left.first())
        assertFalse("shell marker" in left)
    }

    @Test
    fun licensesOpen() {
        rule.scrollAndClick("Open licenses screen")
        assertTrue(rule.shows("About & Licenses"))
        assertTrue(rule.shows("Build-time OSS foundations", substring = true))
    }
}
