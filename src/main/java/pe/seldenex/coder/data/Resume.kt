package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Resumen estructurado de un chat. */
@Serializable
data class Resume(
    val chatId: String = "",
    val chatTitle: String = "",
    val objetivo: String = "",
    val hecho: List<String> = emptyList(),
    val pendiente: List<String> = emptyList(),
    val preguntas: List<String> = emptyList(),
    val updatedAt: Long? = null,
)
