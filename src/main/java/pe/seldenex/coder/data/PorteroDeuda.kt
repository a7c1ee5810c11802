/*
 * Serializable record keyed by id; other fields have defaults, so input may omit them.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class PorteroDeuda(
    val id: String,
    val tipo: String = "",
    val tipoNombre: String = "",
    val recurso: String = "",
    val nota: String = "",
    val fecha: Long? = null,
)
