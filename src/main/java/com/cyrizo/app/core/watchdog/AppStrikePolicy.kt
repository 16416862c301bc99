package com.cyrizo.app.core.watchdog

/** What the watchdog does to an app that keeps misbehaving. */
enum class AppStrikePolicy {
    DEFAULT_3_STRIKES,

    EXEMPT,

    FIRST_OFFENCE_STOP,

    KEEP_FROZEN,
}
