/*
 * Holds a status string, output text and an optional error, each with a default.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, decoding accepts input that omits any field.
 */
@Serializable
data class LoginStatus(
    val status: String = "pending",
    val output: String = "",
    val error: String? = null,
)
