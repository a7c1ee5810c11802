package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Referencia a un backup */
@Serializable
data class BackupRef(
    val fecha: Long = 0L,
    val bytes: Long = 0L,
    val nodo: String? = null
)
