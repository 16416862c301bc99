/*
 * Three severity levels for a health verdict, ordered mildest first.
 */
package com.cyrizo.app.core.vitals

enum class HealthSeverity { NOMINAL, ATTENTION, CRITICAL }
