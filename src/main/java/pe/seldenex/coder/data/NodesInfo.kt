/*
 * Holds a serializable list of NodeInfo entries plus an sshKey string.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as an empty list and empty string.
 */
@Serializable
data class NodesInfo(
    val nodes: List<NodeInfo> = emptyList(),
    val sshKey: String = "",
)
