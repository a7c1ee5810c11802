/*
 * Serializable record of one McpServer entry; decoded input may omit any field that has a default
 * value here.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Only id and name must be given; command and url stay null unless set.
 */
@Serializable
data class McpServer(
    val id: String,
    val name: String,
    val type: String = "stdio",
    val scope: String = "global",
    val scopeId: String? = null,
    val enabled: Boolean = true,
    val command: String? = null,
    val args: List<String> = emptyList(),
    val url: String? = null,
    val envKeys: List<String> = emptyList(),
    val headerKeys: List<String> = emptyList()
)
