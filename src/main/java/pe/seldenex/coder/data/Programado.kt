/*
 * Defines a serializable record of one scheduled instruction's settings, plus its last outcome and
 * list of past runs.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present. Every other property falls back to its default if
 * missing, so nullable fields become null and corridas becomes empty.
 */
@Serializable
data class Programado(
    val id: String,
    val titulo: String = "",
    val instruccion: String = "",
    val projectId: String? = null,
    val cli: String = "claude",
    val tipo: String = "una_vez",
    val intervaloMin: Int? = null,
    val hora: String? = null,
    val proxima: Long? = null,
    val modo: String = "informar",
    val activo: Boolean = true,
    val creadoPor: String = "persona",
    val chatId: String? = null,
    val ultima: Long? = null,
    val ultimoEstado: String? = null,
    val corridas: List<Corrida> = emptyList(),
)
