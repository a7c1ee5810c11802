/*
 * Holds one serializable record whose only required field is id.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Defaults fill any keys that are missing from decoded input.
 */
@Serializable
data class Corrida(
    val id: Long,
    val inicio: Long = 0L,
    val fin: Long? = null,
    val estado: String = "",
    val resumen: String? = null,
    val chatId: String? = null,
)
