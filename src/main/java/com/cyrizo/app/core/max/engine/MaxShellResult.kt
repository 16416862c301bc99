package com.cyrizo.app.core.max.engine

/**
 * The result of a deep-shell command run by CyriZo Max Mode.
 *
 * @property success Whether the command succeeded.
 * @property exitCode The process exit code.
 * @property stdout Captured standard output.
 * @property stderr Captured standard error.
 */
data class MaxShellResult(
    val success: Boolean,
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
