package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Pantalla

/**
 * Click action that navigates to the chat screen for this id.
 */
internal class AbrirChat(
    private val estado: AppState,
    private val id: String,
) : () -> Unit {
    override operator fun invoke() {
        estado.ir(Pantalla.Chat(id))
    }
}
