/*
 * Serializable record pairing a recurso with an Int n, zero when omitted.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class PorteroRecurso(
    val recurso: String,
    val n: Int = 0,
)
