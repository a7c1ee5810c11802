/*
 * Builds the JSON body for a new scheduled task from the sheet's form state, sends it with
 * crearProgramado, then passes the created task to creada and calls cerrar. If the request throws,
 * creada and cerrar are skipped and the exception propagates, but the finally block still resets
 * enviando to false.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Programado

internal class HojaNuevaTareaEnviar(
    private val estado: AppState,
    private val creada: (Programado) -> Unit,
    private val cerrar: () -> Unit,
    private val proyectoId: MutableState<String?>,
    private val instruccion: MutableState<String>,
    private val tipo: MutableState<String>,
    private val modo: MutableState<String>,
    private val minutos: MutableState<String>,
    private val hora: MutableState<String>,
    private val intervalo: MutableState<String>,
    private val enviando: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val cuerpo = buildJsonObject {
                proyectoId.value?.let { put("projectId", it) }
                put("instruccion", instruccion.value.trim())
                // The title is the first line of the trimmed instruction, cut to 80 characters, so
                // an empty instruction gives an empty title.
                put("titulo", instruccion.value.trim().lineSequence().first().take(80))
                put("tipo", tipo.value)
                put("modo", modo.value)
                // Only one timing field is sent. Any type other than una_vez or diario is treated
                // as an interval, so "5" becomes 15 and a blank value becomes 60.
                when (tipo.value) {
                    "una_vez" -> put("enMinutos", minutos.value.toIntOrNull() ?: 30)
                    "diario" -> put("hora", hora.value)
                    else -> put("intervaloMin", (intervalo.value.toIntOrNull() ?: 60).coerceAtLeast(15))
                }
            }
            val nueva = estado.api.crearProgramado(cuerpo)
            creada(nueva)
            cerrar()
        } finally {
            hojaNuevaTareaSetEnviando(enviando, false)
        }
    }
}

internal fun hojaNuevaTareaSetEnviando(enviando: MutableState<Boolean>, value: Boolean) {
    enviando.value = value
}
