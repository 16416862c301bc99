/*
 * Draws a permissions status card: a header row that says whether any permission is missing, then,
 * when showList is true, one row per permission item. missingCount and showList are fixed for each
 * instance, while the expanded flag, the item list and the expanded key live in MutableState
 * objects shared with the caller, so writes here recompose whoever reads them. Taps on an item go
 * to onPermissionClicked. For a missing permission it starts the caller's launcher or the helper's
 * system screen; for a granted one it flips which explanation is shown. The launcher's result is
 * handled by whoever registered it.
 */
package com.cyrizo.app.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrizo.app.core.permissions.PermissionCheckItem
import com.cyrizo.app.core.permissions.PermissionKey
import com.cyrizo.app.core.permissions.PermissionStatusHelper
import com.cyrizo.app.ui.theme.OneUiColors

class PermissionsCardContent(
    private val missingCount: Int,
    private val showList: Boolean,
    private val permissionsExpanded: MutableState<Boolean>,
    private val permissionItems: MutableState<List<PermissionCheckItem>>,
    private val runtimePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val expandedPermKey: MutableState<PermissionKey?>
) {

    /**
     * Declared on ColumnScope so that the header Row and the optional list become direct children
     * of the caller's Column, stacking one below the other.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // The header is only a toggle when nothing is missing; with one or more
                    // missing, taps on the header change no state.
                    if (missingCount == 0) {
                        permissionsExpanded.value = !permissionsExpanded.value
                    }
                }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // missingCount is read as "zero or not": any nonzero value, including a negative one,
            // takes the error icon, the critical tint and the "Missing" title.
            Icon(
                imageVector = if (missingCount == 0) Icons.Rounded.CheckCircle else Icons.Rounded.Error,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (missingCount == 0) OneUiColors.statusNominal else OneUiColors.statusCritical
            )
            Spacer(modifier = Modifier.width(10.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = if (missingCount == 0) "All Permissions Set" else "Permissions ($missingCount Missing)",
                        color = if (missingCount == 0) OneUiColors.statusNominal else OneUiColors.statusCritical,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // The hint appears only while all permissions are set and the card is
                    // collapsed, and goes away as soon as permissionsExpanded turns true.
                    if (missingCount == 0 && !permissionsExpanded.value) {
                        Text(
                            text = "Tap to view permissions & why each is needed",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            // The chevron only appears when the header click can toggle, which is only when
            // missingCount is 0.
            if (missingCount == 0) {
                Icon(
                    imageVector = if (permissionsExpanded.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = if (permissionsExpanded.value) "Collapse" else "Expand",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The list is shown from showList alone; permissionsExpanded is not read here, so it only
        // hides the list if the caller turns it into showList.
        if (showList) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = if (missingCount == 0) {
                    "Tap any permission below to see why CyriZo needs it. " +
                    "All data stays 100% on-device."
                } else {
                    "Tap any red permission below to enable it. CyriZo NEVER sends your data off-device."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(10.dp))

            // Reading permissionItems.value inside composition makes this list recompose whenever
            // the caller replaces the list.
            permissionItems.value.forEachIndexed { idx, perm ->
                val isWhyVisible = !perm.isGranted || expandedPermKey.value == perm.key
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
                        )
                        .clickable { onPermissionClicked(perm, runtimePermLauncher, context, expandedPermKey) }
                        .padding(horizontal = 4.dp, vertical = 8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = perm.title,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = if (perm.isGranted) "SET ✓" else "MISSING",
                            color = if (perm.isGranted) OneUiColors.statusNominal else OneUiColors.statusCritical,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    if (isWhyVisible) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = perm.whyNeeded,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    if (!perm.isGranted) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "Click here to set this permission →",
                            color = OneUiColors.statusCritical,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                // Draws dividers only between items: with 3 items, indices 0 and 1 get one and
                // index 2 does not. An empty list draws nothing.
                if (idx < permissionItems.value.lastIndex) {
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }
            }
        }
    }

    /**
     * Uses the launcher, context and expandedPermKey it is given rather than the instance's own
     * fields; Content passes in those same fields.
     */
    private fun onPermissionClicked(
        perm: PermissionCheckItem,
        runtimePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        context: Context,
        expandedPermKey: MutableState<PermissionKey?>
    ) {
        if (!perm.isGranted) {
                // Chooses how to ask for a missing permission by its key. Media and notifications
                // go through the runtime-permission launcher, and every other key goes to the
                // helper's system screen.
                when (perm.key) {
                PermissionKey.MEDIA_STORAGE -> {
                    // From Android 13 (TIRAMISU, API 33) media access is split into the three
                    // READ_MEDIA_* permissions, so all three are asked for in one launch. Older
                    // versions use READ_EXTERNAL_STORAGE instead.
                    val req = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO
                        )
                    } else {
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    // The launcher shows the system dialog for each permission in the array. Its
                    // Map<String, Boolean> result goes back to the callback that registered it,
                    // not to this method.
                    runtimePermLauncher.launch(req)
                }
                PermissionKey.NOTIFICATIONS -> {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that,
                    // tapping a missing notifications item launches nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        runtimePermLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                    }
                }
                else -> PermissionStatusHelper.openSystemPermissionScreen(context, perm.key)
    }
        } else {
            // Granted: toggle this permission's explanation
            expandedPermKey.value = if (expandedPermKey.value == perm.key) null else perm.key
        }
    }
}
