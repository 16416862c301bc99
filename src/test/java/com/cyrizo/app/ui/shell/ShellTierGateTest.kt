package com.cyrizo.app.ui.shell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyrizo.app.MainActivity
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.core.tier.TierManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTierGateTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() = rule.passStart()

    @Test
    fun proToolShowsUpgradeDialogAndTestModeUnlocks() {
        assertEquals(CyriZoTier.FREE, TierManager.activeTier.value)
        rule.scrollAndClick("Health Timeline")
        assertTrue(rule.shows("Included in CyriZo Pro"))
        assertFalse(rule.shows("Offline Health Timeline"))
        rule.onNodeWithText("Unlock Pro (Test Mode)").performClick()
        rule.waitForIdle()
        assertEquals(CyriZoTier.PRO, TierManager.activeTier.value)
        // The unlock is saved, not only held in memory.
        TierManager.init(rule.activity)
        assertEquals(CyriZoTier.PRO, TierManager.activeTier.value)

        rule.scrollAndClick("Health Timeline")
        assertTrue(rule.shows("Offline Health Timeline"))
    }

    @Test
    fun maxCoversProToolsAndProPaysOnlyTheDifferenceForMax() {
        TierManager.setTier(rule.activity, CyriZoTier.MAX)
        rule.scrollAndClick("Health Timeline")
        assertTrue(rule.shows("Offline Health Timeline"))
        rule.back()

        TierManager.setTier(rule.activity, CyriZoTier.PRO)
        rule.tab("Clean").performClick()
        rule.scrollAndClick("Media Squeezer")
        assertTrue(rule.shows("Upgrade Pro → Max (Pay Only the Difference)"))
        rule.onNodeWithText("Not now").performClick()
        rule.waitForIdle()
        assertFalse(rule.shows("Upgrade Pro → Max (Pay Only the Difference)"))
        assertEquals(CyriZoTier.PRO, TierManager.activeTier.value)
    }
}
