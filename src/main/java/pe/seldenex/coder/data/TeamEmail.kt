/*
 * Serializable wrapper for one email string, which must be present when decoding.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamEmail(
    val email: String,
)
