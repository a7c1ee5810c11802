package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Programado

/** Borra el programado del servidor y lo quita de la lista mostrada. */
internal class BorrarProgramado(
    private val estado: AppState,
    private val programado: Programado,
    private val lista: MutableList<Programado>,
) : () -> Unit {
    override fun invoke() {
        estado.lanzar {
            estado.api.borrarProgramado(programado.id)
            // Runs only after the server call returns, so if the delete throws, the item stays
            // listed.
            lista.removeAll { it.id == programado.id }
        }
    }
}
