package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Estado de una migración. */
@Serializable
data class MigracionInfo(
    val id: String,
    val estado: String = "",
    val expira: Long = 0L,
    val secciones: List<String> = emptyList(),
    val commit: String? = null,
    val resumen: String? = null,
    val chatId: String? = null,
    val createdAt: Long = 0L
)
