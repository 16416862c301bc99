package com.cyrizo.app.core.permissions

/**
 * The permissions and special accesses the app asks for. Declaration order is the order the
 * permission cards list them in.
 */
enum class PermissionKey {
    MEDIA_STORAGE,
    NOTIFICATIONS,
    USAGE_ACCESS,
}
