/*
 * Holds a serializable restore outcome; its defaults let decoding tolerate absent fields.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class RestoreResult(
    val nodeId: String = "",
    val desde: Long = 0,
    val remoto: Boolean = false,
)
