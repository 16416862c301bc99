package com.cyrizo.app.core.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyrizo.app.core.apps.AppHygieneScanner
import com.cyrizo.app.core.logging.AppLogger

/**
 * Live checks of the permissions and special accesses in [PermissionKey], and the Settings screen
 * that grants each of them.
 */
object PermissionStatusHelper {

    fun checkAll(context: Context): List<PermissionCheckItem> = PermissionKey.entries.map { key ->
        val runtime = runtimePermissionsFor(key)
        val granted = when (key) {
            // Any one of the media permissions is enough for the cleaners to see that media type.
            PermissionKey.MEDIA_STORAGE -> runtime.any { isRuntimeGranted(context, it) }
            // Below API 33 there is no runtime permission; the app-level switch decides.
            PermissionKey.NOTIFICATIONS -> NotificationManagerCompat.from(context).areNotificationsEnabled() &&
                runtime.all { isRuntimeGranted(context, it) }
            PermissionKey.USAGE_ACCESS -> AppHygieneScanner.hasUsageAccessPermission(context)
        }
        PermissionCheckItem(
            key = key,
            title = titleFor(key),
            whyNeeded = whyNeededFor(key),
            isGranted = granted,
            // Without a runtime prompt, only the system Settings screen can grant it.
            isInDeniedState = !granted && runtime.isEmpty(),
            runtimePermissions = runtime,
        )
    }

    /** The Settings screen where the user grants [key] by hand. */
    fun settingsIntent(key: PermissionKey, context: Context): Intent = when (key) {
        PermissionKey.NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        PermissionKey.USAGE_ACCESS -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        PermissionKey.MEDIA_STORAGE -> Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
    }

    fun openSystemPermissionScreen(context: Context, key: PermissionKey) {
        try {
            context.startActivity(settingsIntent(key, context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            AppLogger.e(AppLogger.Category.UI, "Could not open the Settings screen for $key", t)
        }
    }

    private fun runtimePermissionsFor(key: PermissionKey): List<String> = when (key) {
        PermissionKey.MEDIA_STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        PermissionKey.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        }
        PermissionKey.USAGE_ACCESS -> emptyList()
    }

    private fun isRuntimeGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun titleFor(key: PermissionKey): String = when (key) {
        PermissionKey.MEDIA_STORAGE -> "Photos, Videos & Audio"
        PermissionKey.NOTIFICATIONS -> "Notifications"
        PermissionKey.USAGE_ACCESS -> "Usage Access"
    }

    private fun whyNeededFor(key: PermissionKey): String = when (key) {
        PermissionKey.MEDIA_STORAGE ->
            "Lets the cleaners find large files, duplicates and similar photos. Files are read on-device only."
        PermissionKey.NOTIFICATIONS ->
            "Lets the 24/7 Watchdog warn you about overheating, idle drain and crash loops."
        PermissionKey.USAGE_ACCESS ->
            "Lets App Hygiene see when each app was last opened and how much storage it uses."
    }
}
