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
) {
    /** One line for a status message: the error text first, else the output, else the exit code. */
    val summary: String
        get() = stderr.trim().ifEmpty { stdout.trim() }.ifEmpty { "Exit code $exitCode" }
}
