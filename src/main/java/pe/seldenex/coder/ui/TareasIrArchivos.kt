/*
 * A callback that opens the Archivos screen for an entregable's chat and path.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Entregable
import pe.seldenex.coder.data.Pantalla

internal class TareasIrArchivos(
    private val estado: AppState,
    private val e: Entregable,
) : Function0<Unit> {
    override operator fun invoke() {
        // If chatId is null, the method returns without navigating. A null ruta is passed on as an
        // empty string.
        estado.ir(Pantalla.Archivos(e.chatId ?: return, e.ruta ?: ""))
    }
}
