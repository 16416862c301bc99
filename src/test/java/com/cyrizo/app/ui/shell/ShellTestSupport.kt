package com.cyrizo.app.ui.shell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.cyrizo.app.MainActivity

const val SPLASH_MS = 15_000L

typealias ShellRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Runs the splash to its end (its stages take 6.9 s; with the clock here standing still it also
 * waits its 3.2 s minimum on top, then fades out for 1 s) and accepts the disclosures with [button].
 */
fun ShellRule.passStart(button: String = "I accept + continue") {
    mainClock.advanceTimeBy(SPLASH_MS)
    onNodeWithText(button).performClick()
    waitForIdle()
}

/** A bottom-bar tab (the selectable node carrying the label). */
fun ShellRule.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

fun ShellRule.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

fun ShellRule.openSettings() {
    onNodeWithContentDescription("Settings & Support").performClick()
    waitForIdle()
}

/** Scrolls the screen's list to the first node with [text] (inside its item too) and taps it. */
fun ShellRule.scrollAndClick(text: String) {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    onAllNodes(hasText(text)).onFirst().performScrollTo().performClick()
    waitForIdle()
}

/** True when some node shows [text]; detail screens may repeat their title in their body. */
fun ShellRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
