/*
 * Sends a partial edit that holds only the estado field for the Bolsa, then calls cerrar and
 * cambiado.
 */
package pe.seldenex.coder.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Bolsa

/** Pausa o reactiva la bolsa según su estado actual. */
internal suspend fun cambiarEstadoBolsa(
    estado: AppState,
    bolsa: Bolsa,
    cerrar: () -> Unit,
    cambiado: () -> Unit,
) {
    estado.api.editarBolsa(
        bolsa.id,
        buildJsonObject {
            // Only the exact value "pausada" flips to "activa"; any other value, including an
            // unknown one, becomes "pausada".
            put("estado", if (bolsa.estado == "pausada") "activa" else "pausada")
        },
    )
    cerrar()
    cambiado()
}
