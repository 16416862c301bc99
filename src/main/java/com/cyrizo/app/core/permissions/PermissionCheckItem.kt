package com.cyrizo.app.core.permissions

/**
 * One row of the permission cards, as checked at the moment [PermissionStatusHelper.checkAll] ran.
 * isInDeniedState means the system prompt can no longer grant it, so only the Settings screen can;
 * runtimePermissions is empty for special accesses that have no prompt at all.
 */
data class PermissionCheckItem(
    val key: PermissionKey,
    val title: String,
    val whyNeeded: String,
    val isGranted: Boolean,
    val isInDeniedState: Boolean,
    val runtimePermissions: List<String>,
)
