/*
 * Holds a serializable mode entry identified by id and label.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Missing desc and danger decode as empty and false.
 */
@Serializable
data class ModeInfo(
    val id: String,
    val label: String,
    val desc: String = "",
    val danger: Boolean = false,
)
