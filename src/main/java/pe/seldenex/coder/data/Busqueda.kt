package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Resultados de búsqueda por contenido. Cada categoría llega con
 * defaults vacíos si falta en la respuesta.
 */
@Serializable
data class Busqueda(
    val chats: List<BusquedaChat> = emptyList(),
    val memoria: List<BusquedaMemoria> = emptyList(),
)
