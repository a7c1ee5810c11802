package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Estado general de los respaldos: si están activos y el último hecho. */
@Serializable
data class BackupsEstado(
    val activo: Boolean = false,
    val ultimo: BackupRef? = null,
)
