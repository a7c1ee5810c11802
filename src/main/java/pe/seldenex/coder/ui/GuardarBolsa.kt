/*
 * Builds one JSON body from the form fields, then edits the given Bolsa or creates a new one when
 * it is null, and finally calls cerrar and cambiado.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Bolsa

internal suspend fun guardarBolsa(
    bolsa: Bolsa?,
    estado: AppState,
    cerrar: () -> Unit,
    cambiado: () -> Unit,
    nombre: MutableState<String>,
    modelo: MutableState<String>,
    token: MutableState<String>,
    limite: MutableState<String>,
    prioridad: MutableState<String>,
    proveedor: MutableState<String>,
    baseUrl: MutableState<String>,
    periodo: MutableState<String>,
    entrada: MutableState<String>,
    salida: MutableState<String>,
) {
    val cuerpo = buildJsonObject {
        put("nombre", nombre.value.trim())
        // Blank optional text is left out of the body instead of being sent.
        if (modelo.value.isNotBlank()) put("modelo", modelo.value.trim())
        if (token.value.isNotBlank()) put("token", token.value.trim())
        // Numbers that do not parse fall back to defaults: "abc" as limite sends 20.0, and an
        // empty prioridad sends 0.
        put("limiteUsd", limite.value.toDoubleOrNull() ?: 20.0)
        put("prioridad", prioridad.value.toIntOrNull() ?: 0)
        // Estos campos solo se mandan al crear la bolsa.
        if (bolsa == null) {
            put("proveedor", proveedor.value)
            if (baseUrl.value.isNotBlank()) put("baseUrl", baseUrl.value.trim())
            put("periodo", periodo.value)
            // Prices that do not parse are left out rather than given a default.
            entrada.value.toDoubleOrNull()?.let { put("precioEntrada", it) }
            salida.value.toDoubleOrNull()?.let { put("precioSalida", it) }
        }
    }
    if (bolsa != null) {
        estado.api.editarBolsa(bolsa.id, cuerpo)
    } else {
        estado.api.crearBolsa(cuerpo)
    }
    cerrar()
    cambiado()
}
