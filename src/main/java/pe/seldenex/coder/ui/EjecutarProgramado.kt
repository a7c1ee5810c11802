/*
 * Starts an immediate run of one scheduled task through the API inside estado.lanzar, then shows a
 * notice and calls cargar to reload.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Programado

internal class EjecutarProgramado(
    private val estado: AppState,
    private val programado: Programado,
    private val cargar: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        estado.lanzar { estado.api.ejecutarProgramado(programado.id); estado.avisar("Tarea en marcha"); cargar() }
    }
}
