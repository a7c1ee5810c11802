package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Entrada de un listado de directorio. */
@Serializable
data class FileEntry(
    val name: String,
    val dir: Boolean = false,
    val size: Long = 0,
    val mtime: Double = 0.0,
)
