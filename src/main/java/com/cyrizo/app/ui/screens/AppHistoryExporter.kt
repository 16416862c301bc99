package com.cyrizo.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.cyrizo.app.core.logging.AppLogger
import com.cyrizo.app.core.watchdog.AppForensicHistoryEngine
import com.cyrizo.app.core.watchdog.AppForensicStat
import com.cyrizo.app.ui.components.formatBytes
import java.io.File

/** How the app history rows print their figures. */
object AppHistoryFormat {

    // Zero reads "0s"; anything else follows the engine's "1h 2m" / "2m" / "59s" form.
    fun duration(ms: Long): String = if (ms <= 0L) "0s" else AppForensicHistoryEngine.formatDuration(ms)

    fun bytes(bytes: Long): String = formatBytes(bytes)

    // Power comes from batterystats through the Max Engine, so it is missing without it.
    fun power(mah: Double?): String = if (mah == null) "n/a" else "%.1f mAh".format(mah)
}

/**
 * Shares the sorted history as a readable text table, with the same rows attached as a CSV file
 * from the cache folder (served by the app's FileProvider).
 */
object AppHistoryExporter {

    fun export(context: Context, stats: List<AppForensicStat>) {
        val text = buildString {
            appendLine("CyriZo App Forensic History — ${stats.size} app${if (stats.size == 1) "" else "s"}")
            stats.forEach { s ->
                appendLine(
                    "${s.appName} (${s.packageName}): foreground ${AppHistoryFormat.duration(s.screenOnMs)}, " +
                        "background ${AppHistoryFormat.duration(s.backgroundServiceMs)}, data ${AppHistoryFormat.bytes(s.totalDataBytes)}, " +
                        "power ${AppHistoryFormat.power(s.powerMah)}"
                )
            }
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "CyriZo App Forensic History")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            val file = File(context.cacheDir, "app_forensic_history.csv")
            file.writeText(toCsv(stats))
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            send.putExtra(Intent.EXTRA_STREAM, uri)
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (t: Throwable) {
            // The text table still goes out when the CSV can't be written or served.
            AppLogger.w(AppLogger.Category.APPS, "App history CSV not attached: ${t.message}")
        }
        val chooser = Intent.createChooser(send, "Export app history").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    // One row per app in the given order; the name is quoted (inner quotes doubled) as it may
    // hold commas. An unknown power figure is an empty cell.
    fun toCsv(stats: List<AppForensicStat>): String = buildString {
        appendLine("package,app_name,foreground_ms,background_service_ms,wifi_bytes,mobile_bytes,power_mah,flags,last_used_ms")
        stats.forEach { s ->
            appendLine(
                listOf(
                    s.packageName, "\"" + s.appName.replace("\"", "\"\"") + "\"", s.screenOnMs, s.backgroundServiceMs,
                    s.wifiBytes, s.mobileBytes, s.powerMah ?: "", s.heatOrAlertFlags, s.lastUsedMs,
                ).joinToString(",")
            )
        }
    }
}
