/*
 * Serializable record where only id and clave must be present when decoding, since every other
 * field has a default.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class MemoryItem(
    val id: String,
    val clave: String,
    val tipo: String = "nota",
    val texto: String = "",
    val updated_at: Long = 0,
)
