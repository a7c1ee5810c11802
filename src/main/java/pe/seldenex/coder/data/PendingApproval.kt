/*
 * Serializable approval request; every field except id has a default.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingApproval(
    val id: String,
    val tool: String = "",
    val summary: String? = null,
    val danger: Int = 0,
)
