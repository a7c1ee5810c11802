/*
 * Serializable MCP and Git settings record; every property has a default, so all-default
 * construction works.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class OmniaInfo(
    val mcp: Boolean = false,
    val mcpPropio: Boolean = false,
    val mcpUrl: String = "",
    val git: Boolean = false,
    val gitUser: String? = null,
    val gitUrl: String = ""
)
