package com.cyrizo.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.cyrizo.app.R
import com.cyrizo.app.core.tier.CyriZoTier
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.core.watchdog.WatchdogTestBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The home-screen widget as the launcher shows it: skin emblem, status badge and "temp • battery%". */
@RunWith(RobolectricTestRunner::class)
class CyriZoStatusWidgetTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun setUp() {
        // Plenty of free storage, so the verdict turns on heat and power alone.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 800, 800)
        app.getSharedPreferences("cyrizo_ui", Context.MODE_PRIVATE).edit().putString("color_skin", "RED").commit()
        WatchdogConfig.save(app, WatchdogConfig.load(app).copy(useFahrenheit = false))
    }

    @After
    fun tearDown() = TierManager.setTier(app, CyriZoTier.FREE)

    /** The badge's drawable, or null while it is hidden. */
    private fun badge(root: View): Int? {
        val badge = root.findViewById<ImageView>(R.id.widget_badge)!!
        return if (badge.visibility == View.VISIBLE) shadowOf(badge.drawable).createdFromResId else null
    }

    @Test
    fun placedWidgetShowsSkinEmblemTemperatureAndBattery() {
        WatchdogTestBench.battery(app, percent = 64, tempC = 31.4f)
        val root = widgets.getViewFor(widgets.createWidget(CyriZoStatusWidget::class.java, R.layout.widget_status_icon))
        assertEquals("31°C • 64%", root.findViewById<TextView>(R.id.widget_label)!!.text.toString())
        assertEquals(R.drawable.cyrizo_emblem_red,
            shadowOf(root.findViewById<ImageView>(R.id.widget_emblem)!!.drawable).createdFromResId)
        assertEquals(null, badge(root))
    }

    @Test
    fun badgeIsRedWhenHotAndYellowForGuardrailsOnlyWithPro() {
        val id = widgets.createWidget(CyriZoStatusWidget::class.java, R.layout.widget_status_icon)
        fun badgeWith(percent: Int, tempC: Float, charging: Boolean = false): Int? {
            WatchdogTestBench.battery(app, percent, tempC, charging)
            CyriZoStatusWidget.refreshAll(app)
            return badge(widgets.getViewFor(id))
        }
        // Red needs no tier: the alert temperature (45 °C by default) is reached.
        assertEquals(R.drawable.badge_dot_red, badgeWith(80, 45f))
        // Low battery while unplugged is a yellow guardrail, hidden on the free tier.
        assertEquals(null, badgeWith(10, 30f))
        TierManager.setTier(app, CyriZoTier.PRO)
        assertEquals(R.drawable.badge_dot_yellow, badgeWith(10, 30f))
        assertEquals(null, badgeWith(0, 30f))
        assertEquals(R.drawable.badge_dot_yellow, badgeWith(60, 42f))
        assertEquals(null, badgeWith(60, 38f))
        WatchdogConfig.save(app, WatchdogConfig.load(app).copy(chargeLimitAlarmEnabled = true, chargeLimitPercent = 80))
        assertEquals(R.drawable.badge_dot_yellow, badgeWith(80, 30f, charging = true))
        assertEquals(null, badgeWith(79, 30f, charging = true))
    }
}
