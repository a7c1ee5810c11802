/*
 * A callback that sends estado to the Chat screen for the stored id.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Pantalla

internal class TareasIrChat(
    private val estado: AppState,
    private val id: String,
) : Function0<Unit> {
    override operator fun invoke() {
        estado.ir(Pantalla.Chat(id))
    }
}
