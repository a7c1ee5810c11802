/*
 * Serializable record of a User; Settings and the CliInfo map default when absent from input.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val user: User,
    val settings: Settings = Settings(),
    val clis: Map<String, CliInfo> = emptyMap(),
)
