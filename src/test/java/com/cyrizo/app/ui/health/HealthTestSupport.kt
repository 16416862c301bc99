package com.cyrizo.app.ui.health

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.cyrizo.app.core.watchdog.VitalsTimelineDb
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

/** The battery as the phone reports it: the sticky ACTION_BATTERY_CHANGED and the current property. */
internal fun setBattery(ctx: Context, pct: Int, tempC: Float, charging: Boolean, currentMa: Int = 0) {
    ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, pct)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(
                BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
            )
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, (tempC * 10).roundToInt())
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200),
    )
    shadowOf(ctx.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, currentMa * 1000)
}

/** Each test gets its own app data folder, so the timeline helper is opened afresh against it. */
internal fun forgetTimelineDb() {
    VitalsTimelineDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** The start a user sees: the splash plays out, the disclosures are accepted, the Health tab opens. */
internal fun ComposeTestRule.openApp() {
    waitUntil(30_000) { onAllNodesWithText("I accept + continue").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("I accept + continue").performClick()
    waitForIdle()
}

/** Scrolls the screen's lazy list (or, [horizontal], its lazy row) until a node with [text] in it is composed. */
internal fun ComposeTestRule.scrollTo(text: String, horizontal: Boolean = false) {
    val axis = if (horizontal) SemanticsProperties.HorizontalScrollAxisRange else SemanticsProperties.VerticalScrollAxisRange
    onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(axis)).performScrollToNode(hasText(text, substring = true))
}

internal fun ComposeTestRule.scrollAndClick(text: String, horizontal: Boolean = false) {
    scrollTo(text, horizontal)
    onNodeWithText(text).performClick()
    waitForIdle()
}
