/*
 * Sends the delete call for the Bolsa's id, and runs cerrar and then cambiado only if that call
 * returns without throwing.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Bolsa

/** Borra la bolsa. */
internal suspend fun borrarBolsa(
    estado: AppState,
    bolsa: Bolsa,
    cerrar: () -> Unit,
    cambiado: () -> Unit,
) {
    estado.api.borrarBolsa(bolsa.id)
    cerrar()
    cambiado()
}
