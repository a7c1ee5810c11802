/*
 * Click handler for a memory search result that navigates to the screen matching its scope id.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.BusquedaMemoria
import pe.seldenex.coder.data.Pantalla

internal class PantallaInicioBusquedaClick(
    private val busqueda: BusquedaMemoria,
    private val estado: AppState,
) : Function0<Unit> {
    override fun invoke() {
        estado.ir(
            if (!busqueda.scopeId.startsWith("chat:")) {
                Pantalla.Proyecto(busqueda.scopeId)
            } else {
                // For "chat:abc" the prefix is stripped and "abc" becomes the chat id, while any
                // other scope id opens a project unchanged.
                Pantalla.Chat(busqueda.scopeId.removePrefix("chat:"))
            },
        )
    }
}
