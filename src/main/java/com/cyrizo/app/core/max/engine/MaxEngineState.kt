/*
 * Defines the four connection states of the Max engine.
 */
package com.cyrizo.app.core.max.engine

enum class MaxEngineState { DISCONNECTED, PAIRING, STARTING, CONNECTED }
