/*
 * Sends an edit for the Bolsa whose body holds just reiniciarGasto set to true; cerrar and
 * cambiado run only if that call returns.
 */
package pe.seldenex.coder.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Bolsa

/** Reinicia el gasto de la bolsa. */
internal suspend fun reiniciarGastoBolsa(
    estado: AppState,
    bolsa: Bolsa,
    cerrar: () -> Unit,
    cambiado: () -> Unit,
) {
    estado.api.editarBolsa(
        bolsa.id,
        buildJsonObject { put("reiniciarGasto", true) },
    )
    cerrar()
    cambiado()
}
