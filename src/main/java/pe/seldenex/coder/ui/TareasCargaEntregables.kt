/*
 * A suspending callback that fetches the entregables from estado.api and stores them in the shared
 * lista state.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Entregable

internal class TareasCargaEntregables(
    private val estado: AppState,
    private val lista: MutableState<List<Entregable>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Assigning a new value to the state, rather than changing the list in place, is what
        // Compose observes.
        lista.value = estado.api.entregables()
    }
}
