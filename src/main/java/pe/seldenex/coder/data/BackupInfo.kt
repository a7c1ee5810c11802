package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Estado del backup: último backup registrado y si está activo.
 */
@Serializable
data class BackupInfo(
    val ultimo: BackupRef? = null,
    val activo: Boolean = false
)
