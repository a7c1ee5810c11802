/*
 * Serializable upload record: id and name are required, while a missing mime decodes as null and
 * size as 0.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable

data class Uploaded(

    val id: String,

    val name: String,

    val mime: String? = null,

    val size: Long = 0

)
