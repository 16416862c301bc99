/*
 * Enumerates three modes that carry no data; callers switch on the value.
 */
package com.cyrizo.app.ui.screens

enum class MaxAppControlMode { DEBLOATER, FREEZER, UNDO_LOG }
