package com.cyrizo.app.ui.shell

import android.Manifest
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.cyrizo.app.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellStartTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenOnboardingThenHealthTab() {
        rule.mainClock.advanceTimeBy(SPLASH_MS)
        rule.onNodeWithText("Welcome to CyriZo").assertExists()
        rule.onNodeWithText("I accept + continue").assertExists()
        rule.passStart()
        rule.tab("Health").assertIsSelected()
        rule.onNodeWithText("Welcome to CyriZo").assertDoesNotExist()
        val prefs = rule.activity.getSharedPreferences("cyrizo_ui", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("onboarding_done_v1", false))
    }

    @Test
    fun permissionAcceptOpensSettingsAndCardReflectsGrant() {
        rule.passStart("Accept + grant required permissions")
        rule.onNodeWithText("Settings & Support").assertExists()
        rule.onNodeWithText("Photos, Videos & Audio").assertExists()
        val countNode = rule.onNode(hasText(" of 3 granted", substring = true))
        val before = countNode.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            .substringBefore(" ").toInt()

        shadowOf(rule.activity.application).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
        )
        // Coming back from the system Settings app resumes the activity, which re-checks.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()

        rule.onNodeWithText("${before + 1} of 3 granted").assertExists()
    }
}
