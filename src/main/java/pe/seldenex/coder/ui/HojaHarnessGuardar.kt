/*
 * Saves the harness text, posts a notice, then calls cerrar; a failed save skips both.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun hojaHarnessGuardar(estado: AppState, texto: String, cerrar: () -> Unit) {
    estado.api.guardarHarness(texto)
    estado.avisar("Reglas guardadas: aplican desde el próximo mensaje")
    cerrar()
}
