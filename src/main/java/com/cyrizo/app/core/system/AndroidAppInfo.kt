package com.cyrizo.app.core.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.cyrizo.app.core.logging.AppLogger

/**
 * Opens the system's own screens for one installed app. Every intent carries NEW_TASK because the
 * context may not be an Activity; a screen the phone lacks is logged and the tap does nothing.
 */
object AndroidAppInfo {

    /** The app's details page in Android Settings. */
    fun open(context: Context, pkg: String) =
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)))

    /**
     * Android has no public screen for one app's storage, so this opens the details page, whose
     * Storage entry is one tap away.
     */
    fun openStorage(context: Context, pkg: String) = open(context, pkg)

    /** The system's uninstall confirmation for the app. */
    fun uninstall(context: Context, pkg: String) =
        start(context, Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))

    /** The app's launcher activity; an app without one (a service-only package) is not started. */
    fun launch(context: Context, pkg: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) {
            AppLogger.w(AppLogger.Category.APPS, "No launch intent for $pkg")
            return
        }
        start(context, intent)
    }

    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            AppLogger.w(AppLogger.Category.APPS, "Could not open ${intent.action} for ${intent.data ?: intent.`package`}: ${t.message}")
        }
    }
}
