/*
 * Serializable team record whose admins and allowed fields decode as empty lists when absent from
 * input.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamInfo(
    val admins: List<String> = emptyList(),
    val allowed: List<TeamEmail> = emptyList()
)
