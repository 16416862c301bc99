/*
 * pastStrikes writes a comma-separated list of epoch-millisecond times under "strikes_<pkg>" in
 * device-protected preferences. Each call replaces the whole list, including any strike that
 * recordStrike added. StopRulesEngine.recordStrike then adds the current strike and reports
 * strikeCount7d, shouldFreezeNow and isStockProtected according to the policy set for the package.
 */
package com.cyrizo.app.core.watchdog

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Strike counting over seven days, episode merging, and the freeze each policy asks for. */
@RunWith(RobolectricTestRunner::class)
class StopRulesStrikeTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val min = 60_000L

    /** Strikes recorded earlier, [minutesAgo] each, as the engine stores them. */
    private fun pastStrikes(pkg: String, vararg minutesAgo: Long) {
        // Times are counted back from now. For example, 180 minutes gives now − 10,800,000 ms.
        val now = System.currentTimeMillis()
        app.createDeviceProtectedStorageContext().getSharedPreferences("cyrizo_stop_rules", Context.MODE_PRIVATE)
            .edit().putString("strikes_$pkg", minutesAgo.joinToString(",") { (now - it * min).toString() }).commit()
    }

    @Test
    fun threeStrikesInSevenDaysFreezeAndOneEpisodeCountsOnce() {
        // Eight days ago falls out of the window; three hours ago is an episode of its own.
        pastStrikes("com.example.a", 8 * 24 * 60L, 3 * 60L)
        // The count is 2: the strike from three hours ago plus this one, since the eight-day-old
        // strike is past the window.
        var out = StopRulesEngine.recordStrike(app, "com.example.a", "test")
        assertEquals(2, out.strikeCount7d)
        assertFalse(out.shouldFreezeNow)
        // A strike straight after the last one joins its episode, so the count stays at 2.
        out = StopRulesEngine.recordStrike(app, "com.example.a", "same episode")
        assertEquals(2, out.strikeCount7d)

        // The list is replaced by strikes 60 and 16 minutes ago. Those two and the new strike
        // count as three, so strikes 16 minutes apart already fall in separate episodes, and three
        // reaches the freeze.
        pastStrikes("com.example.a", 60L, 16L)
        out = StopRulesEngine.recordStrike(app, "com.example.a", "test")
        assertEquals(3, out.strikeCount7d)
        assertTrue(out.shouldFreezeNow)
    }

    @Test
    fun eachPolicyDecidesTheFreezeAndStockAppsNeverFreeze() {
        StopRulesEngine.setPolicy(app, "com.example.first", AppStrikePolicy.FIRST_OFFENCE_STOP)
        // This policy freezes on the very first strike.
        assertTrue(StopRulesEngine.recordStrike(app, "com.example.first", "t").shouldFreezeNow)

        StopRulesEngine.setPolicy(app, "com.example.kept", AppStrikePolicy.KEEP_FROZEN)
        pastStrikes("com.example.kept", 5L)
        val kept = StopRulesEngine.recordStrike(app, "com.example.kept", "t")
        // The strike from 5 minutes ago merges with the new one into a single episode, so the
        // count is 1, yet this policy still asks for a freeze.
        assertEquals(1, kept.strikeCount7d)
        assertTrue(kept.shouldFreezeNow)

        StopRulesEngine.setPolicy(app, "com.example.free", AppStrikePolicy.EXEMPT)
        val exempt = StopRulesEngine.recordStrike(app, "com.example.free", "t")
        // An exempt package gets no strike counted at all.
        assertEquals(0, exempt.strikeCount7d)
        assertFalse(exempt.shouldFreezeNow)
        StopRulesEngine.setPolicy(app, "com.example.free", AppStrikePolicy.DEFAULT_3_STRIKES)
        // Going back to the default policy also takes the package off WatchdogConfig's allowed
        // culprits.
        assertFalse("com.example.free" in WatchdogConfig.getAllowedCulprits(app))

        // FLAG_SYSTEM marks the package as a stock app. Even with KEEP_FROZEN it is reported as
        // protected and is not frozen.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.vendor.dialer"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.vendor.dialer"
                flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        StopRulesEngine.setPolicy(app, "com.vendor.dialer", AppStrikePolicy.KEEP_FROZEN)
        val stock = StopRulesEngine.recordStrike(app, "com.vendor.dialer", "t")
        assertTrue(stock.isStockProtected)
        assertFalse(stock.shouldFreezeNow)
    }
}
