/*
 * Holds one serializable server option in which only id is required and every other field falls
 * back to empty, false or null.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * When decoding, input may leave out any field but id; an absent nullable count stays null rather
 * than zero.
 */
@Serializable
data class ServerOpt(
    val id: String,
    val name: String = "",
    val ok: Boolean = false,
    val local: Boolean = false,
    val runners: Int? = null,
    val maxRunners: Int? = null,
    val memGb: Int? = null,
    val libreGb: Double? = null,
    val cuentas: Int? = null,
    val maxCuentas: Int? = null,
    val imagen: Boolean? = null,
)
