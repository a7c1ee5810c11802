/*
 * Holds three serializable settings, each with a default value.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults.
 */
@Serializable
data class Settings(
    val autoSwitch: Boolean = true,
    val relevoAtPct: Double = 70.0,
    val queueWhenExhausted: Boolean = true
)
