/*
 * Shows a compact text button that asks Android to uninstall a package by opening the system
 * delete screen for it. Any failure to launch that screen is caught and dropped, so a tap can do
 * nothing at all.
 */
package com.cyrizo.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.UninstallAppButton(
    context: Context,
    pkg: String
) {
    val onClick = remember(context, pkg) { {
        try {
            val intent = Intent(Intent.ACTION_DELETE).apply {
                // ACTION_DELETE takes the app to remove from a URI with the package: scheme.
                data = Uri.parse("package:$pkg")
                // This flag is needed because the Context may not be an Activity, and starting an
                // activity from a non-Activity Context without it throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Throwable) {
            // ignore
        }
    } }
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
    ) { Text("Uninstall") }
}
