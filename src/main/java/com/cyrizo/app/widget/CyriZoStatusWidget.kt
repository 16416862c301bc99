/*
 * Keeps home-screen widgets showing battery temperature, charge percentage, the saved skin emblem
 * and a coloured status dot. The system's onUpdate and the app's refreshAll (called from
 * CyriZoSkin.saveAndApply after a skin change) both send each widget id to updateWidget. That
 * method reads the saved skin, a vitals snapshot and the watchdog settings fresh on every call, so
 * nothing is cached between refreshes. It then ranks the conditions into one severity, maps that
 * to the badge and pushes a full RemoteViews for that id.
 */
package com.cyrizo.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.view.View
import android.widget.RemoteViews
import com.cyrizo.app.MainActivity
import com.cyrizo.app.R
import com.cyrizo.app.core.tier.TierManager
import com.cyrizo.app.core.vitals.DeviceVitalsReader
import com.cyrizo.app.core.vitals.HealthSeverity
import com.cyrizo.app.core.watchdog.WatchdogConfig
import com.cyrizo.app.ui.theme.CyriZoSkin

class CyriZoStatusWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    companion object {

        fun refreshAll(context: Context) {
            // Guard for early boot / direct-boot when user storage is locked.
            val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
            // Returns before touching widgets while the user is still locked, as in direct boot;
            // the widgets then keep their last content until the next update.
            if (um != null && !um.isUserUnlocked) return

            // Any failure here is swallowed, so a refresh can silently do nothing.
            runCatching {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(ComponentName(context, CyriZoStatusWidget::class.java))
                ids.forEach { updateWidget(context, mgr, it) }
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Reading the skin here, rather than receiving it, lets a refresh after saveAndApply
            // pick up the newly saved emblem.
            val skin = CyriZoSkin.loadSaved(context)

            val snap = DeviceVitalsReader.readSnapshot(context)
            val settings = WatchdogConfig.load(context)

            val tempText = WatchdogConfig.formatTemp(
                tempC = snap.batteryTempC,
                useFahrenheit = settings.useFahrenheit,
                decimals = 0
            )

            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means all widget instances share one
            // PendingIntent. Android 12 and later require an explicit mutability flag, which is
            // why FLAG_IMMUTABLE is set.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val isProPlus = TierManager.isProOrHigher()

            // Reminders should respect user toggles.
            val lowBatteryReminderYellow = settings.lowBatteryReminderEnabled &&
                !snap.isCharging &&
                snap.batteryPercent in 1..settings.lowBatteryPercent

            // The low-battery range starts at 1, so a 0% reading never counts. For example, with
            // lowBatteryPercent 20, a phone at 15% that is not charging turns yellow.
            val chargeReminderYellow = settings.chargeLimitAlarmEnabled &&
                snap.isCharging &&
                snap.batteryPercent >= settings.chargeLimitPercent

            // Yellow guardrails: battery at 42 °C or more; at the alert temperature it is already critical below.
            val chargeAlertYellow = snap.batteryTempC >= 42.0f
            // This is the same test as the second critical branch, so that branch is always
            // matched first.
            val warmYellow = snap.batteryTempC >= settings.tempAlertC

            // Critical verdict or alert temperature -> red; attention verdict or any yellow guardrail -> yellow.
            val stickySeverity = when {
                snap.verdict.severity == HealthSeverity.CRITICAL -> HealthSeverity.CRITICAL
                snap.batteryTempC >= settings.tempAlertC -> HealthSeverity.CRITICAL
                snap.verdict.severity == HealthSeverity.ATTENTION -> HealthSeverity.ATTENTION
                lowBatteryReminderYellow || chargeReminderYellow -> HealthSeverity.ATTENTION
                chargeAlertYellow || warmYellow -> HealthSeverity.ATTENTION
                else -> HealthSeverity.NOMINAL
            }

            val views = RemoteViews(context.packageName, R.layout.widget_status_icon).apply {
                // Always use the selected skin emblem.
                setImageViewResource(R.id.widget_emblem, skin.emblemResId)

                // Red is always shown. Yellow is shown only for Pro+ (and only if ATTENTION/Yellow guardrails).
                when (stickySeverity) {
                    HealthSeverity.NOMINAL -> {
                        setViewVisibility(R.id.widget_badge, View.GONE)
                    }

                    // On tiers below Pro, ATTENTION looks the same as NOMINAL, and only CRITICAL
                    // shows a dot.
                    HealthSeverity.ATTENTION -> {
                        if (isProPlus) {
                            setViewVisibility(R.id.widget_badge, View.VISIBLE)
                            setImageViewResource(R.id.widget_badge, R.drawable.badge_dot_yellow)
                        } else {
                            setViewVisibility(R.id.widget_badge, View.GONE)
                        }
                    }

                    HealthSeverity.CRITICAL -> {
                        setViewVisibility(R.id.widget_badge, View.VISIBLE)
                        setImageViewResource(R.id.widget_badge, R.drawable.badge_dot_red)
                    }
                }

                setTextViewText(R.id.widget_label, "$tempText • ${snap.batteryPercent}%")
                setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
