package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Chat que coincidió con la búsqueda, con un `fragmento` opcional
 * (null si no viene en la respuesta).
 */
@Serializable
data class BusquedaChat(
    val id: String,
    val title: String = "",
    val cli: String = "claude",
    val projectId: String? = null,
    val fragmento: String? = null,
)
