/*
 * Sends the project's IA request, then calls cerrar and listo in that order; if the API call
 * throws, neither callback runs.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Project

suspend fun migrarIaProyecto(
    estado: AppState,
    p: Project,
    cerrar: () -> Unit,
    listo: () -> Unit,
    cli: MutableState<String?>,
    cuenta: MutableState<String?>
) {
    // A null CLI or account is sent as an empty string.
    estado.api.iaProyecto(p.id, hojaIaProyectoCli(cli) ?: "", hojaIaProyectoCuenta(cuenta) ?: "")
    cerrar()
    listo()
}
