package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Un entregable es un artefacto concreto, opcionalmente asociado
 * a un proyecto o a un chat.
 */
@Serializable
data class Entregable(
    val id: String,
    val tipo: String = "archivo",
    val titulo: String = "",
    val descripcion: String? = null,
    val url: String? = null,
    val ruta: String? = null,
    val ref: String? = null,
    val projectId: String? = null,
    val chatId: String? = null,
    val cli: String? = null,
    val fecha: Long = 0,
)
