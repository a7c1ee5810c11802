/*
 * Serializable entry of PorteroResumen.tipos; only tipo is required when decoding.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class PorteroTipo(
    val tipo: String,
    val nombre: String = "",
    val n: Int = 0,
)
