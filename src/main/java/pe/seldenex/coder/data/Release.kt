/*
 * Serializable release record; fields beyond versionCode and versionName default to empty or zero.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val versionCode: Long,
    val versionName: String,
    val url: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val notes: String = "",
)
