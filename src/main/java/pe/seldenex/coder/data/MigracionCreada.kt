/*
 * Serializable record with a required id and six fields defaulting to zero or empty text.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Because of these defaults, kotlinx.serialization can decode input that carries only the id.
 */
@Serializable
data class MigracionCreada(
    val id: String,
    val expira: Long = 0L,
    val url: String = "",
    val token: String = "",
    val config: String = "",
    val claudeCode: String = "",
    val instruccion: String = "",
)
