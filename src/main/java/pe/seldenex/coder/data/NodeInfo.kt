/*
 * Holds one node's reported status as a serializable record, in which only id has no default
 * value.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so a value that was never reported stays distinct from a real
 * zero or false, unlike maxRunners and ok.
 */
@Serializable
data class NodeInfo(
    val id: String,
    val name: String = "",
    val host: String = "",
    val local: Boolean = false,
    val enabled: Boolean = true,
    val maxRunners: Int = 0,
    val runners: Int? = null,
    val memGb: Int? = null,
    val arch: String? = null,
    val imagen: Boolean? = null,
    val libreGb: Double? = null,
    val cuentas: Int? = null,
    val maxCuentas: Int? = null,
    val ok: Boolean = false,
    val error: String? = null,
)
