package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Un archivo cambiado. [kind] es opcional (null por defecto).
 */
@Serializable
data class FileChange(
    val path: String = "",
    val kind: String? = null,
)
