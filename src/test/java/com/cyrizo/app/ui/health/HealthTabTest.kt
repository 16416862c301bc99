package com.cyrizo.app.ui.health

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.MainActivity
import com.cyrizo.app.R
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.watchdog.AppStrikePolicy
import com.cyrizo.app.core.watchdog.StopRulesEngine
import com.cyrizo.app.core.watchdog.VitalsTimelineDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Health tab as MainActivity shows it, on the phone's own battery and the watchdog's alerts. */
@RunWith(RobolectricTestRunner::class)
// Native graphics measure text as a phone does, so rows are laid out at their real widths.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HealthTabTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = forgetTimelineDb()

    @Test
    fun showsVerdictClearsAlertsAndRoutesARecommendation() {
        setBattery(ctx, pct = 80, tempC = 45f, charging = false)
        TierManager.setTier(ctx, CyriZoTier.PRO)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for ((id, app) in listOf(4401 to "Hotloop", 4402 to "Drainer")) {
            VitalsTimelineDb.get(ctx).recordAlert(id, "Runaway app: $app", "$app used 60% CPU", "$app used 60% CPU", isUrgent = true)
            nm.notify(id, Notification.Builder(ctx, "alerts").setContentTitle("Runaway app: $app").setSmallIcon(R.drawable.ic_stat_cyrizo).build())
        }
        rule.openApp()

        // CLEAR ALL dismisses both stored alerts and cancels their notifications; the banner goes.
        rule.onNodeWithText("2 Active Alerts (Icon Badge)").assertExists()
        rule.onNodeWithText("CLEAR ALL").performClick()
        rule.waitForIdle()
        assertTrue(VitalsTimelineDb.get(ctx).getUndismissedAlerts().isEmpty())
        assertTrue(nm.activeNotifications.none { it.id == 4401 || it.id == 4402 })
        rule.onNodeWithText("2 Active Alerts (Icon Badge)").assertDoesNotExist()

        rule.onNodeWithText("Device Running Hot (45.0°C)").assertExists()
        rule.onNodeWithText("Android is actively throttling", substring = true).assertExists()
        rule.onNodeWithText("BATTERY").assertExists()
        rule.onNodeWithText("45.0°C").assertExists()
        // The deck's row goes through CyriZoApp's router to the timeline screen.
        rule.scrollAndClick("Health Timeline")
        rule.onNodeWithText("Offline Vitals Timeline").assertExists()
    }

    @Test
    fun alertButtonSetsItsStopRuleAndDismissesTheAlert() {
        setBattery(ctx, pct = 60, tempC = 30f, charging = false)
        VitalsTimelineDb.get(ctx).recordAlert(
            4401, "Runaway app: Hotloop", "Hotloop used 60% CPU", "Hotloop used 60% CPU", isUrgent = true,
            packageName = "com.example.hotloop",
        )
        rule.openApp()
        rule.onNodeWithText("Runaway app: Hotloop").assertExists()

        // The stop-rule buttons sit at the end of the alert's row of actions.
        rule.scrollAndClick("Exempt", horizontal = true)

        assertEquals(AppStrikePolicy.EXEMPT, StopRulesEngine.getPolicy(ctx, "com.example.hotloop"))
        assertTrue(VitalsTimelineDb.get(ctx).getUndismissedAlerts().isEmpty())
        rule.onNodeWithText("Runaway app: Hotloop").assertDoesNotExist()
    }
}
