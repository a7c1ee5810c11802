/*
 * Task state as serializable text, string lists, a counter and an optional timestamp.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields.
 */
@Serializable
data class TaskState(
    val objetivo: String = "",
    val hecho: List<String> = emptyList(),
    val pendiente: List<String> = emptyList(),
    val archivos: List<String> = emptyList(),
    val preguntas: List<String> = emptyList(),
    val notas: String = "",
    val checkpoints: Int = 0,
    val updatedAt: Long? = null,
)
