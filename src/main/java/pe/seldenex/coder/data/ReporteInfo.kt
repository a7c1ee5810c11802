package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Un reporte con su estado, diagnóstico y plan.
 */

@Serializable
data class ReporteInfo(
    val id: String,
    val titulo: String = "",
    /** Qué está pasando, descrito en texto. */
    val texto: String? = null,
    /** Enlace web relacionado con el reporte. */
    val enlace: String? = null,
    val video: String? = null,
    val sistema: String? = null,
    /** Estado del reporte, por ejemplo "nuevo" o "esperando". */
    val estado: String = "nuevo",
    val projectId: String? = null,
    val chatId: String? = null,
    val diagnostico: String? = null,
    val plan: String? = null,
    val archivos: List<String> = emptyList(),
    val riesgo: String? = null,
    val nota: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    /**
     * True only when estado is exactly "esperando"; the match is case-sensitive, so the default
     * "nuevo" or any other spelling gives false. It is computed on each read.
     */
    val esperando: Boolean get() = estado == "esperando"
}
