/*
 * Serializable record where only id is required; tipo defaults to "nota" and proyecto to null.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable data class BusquedaMemoria(
    val id: String, val clave: String = "", val tipo: String = "nota", val texto: String = "",
    val scopeId: String = "", val proyecto: String? = null
)
