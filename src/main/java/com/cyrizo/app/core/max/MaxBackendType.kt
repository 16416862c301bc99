package com.cyrizo.app.core.max

/** The kinds of backend that can run Max Mode's shell commands. */
enum class MaxBackendType(val displayName: String) {
    /**
     * NONE is what detection reports when no backend is available.
     */
    NONE("Not Connected"),
    EMBEDDED_WIRELESS_ADB("Built-in Wireless Engine"),
    EXTERNAL_SHIZUKU("Shizuku Bridge"),
    USB_PC_ADB("USB / PC ADB Bootstrap"),
    ROOT("Root Superuser")
}
