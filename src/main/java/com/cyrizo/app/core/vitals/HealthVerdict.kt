/*
 * Bundles a severity level with headline and detail text for one health verdict.
 */
package com.cyrizo.app.core.vitals

data class HealthVerdict(
    val severity: HealthSeverity,
    val headline: String,
    val detail: String,
)
