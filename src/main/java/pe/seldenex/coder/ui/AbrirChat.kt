package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Corrida
import pe.seldenex.coder.data.Pantalla

/**
 * Click action that navigates to the chat screen for this id.
 */
internal class AbrirChat(
    private val estado: AppState,
    private val id: String?,
) : () -> Unit {
    /** Abre el chat de la corrida, si lo tiene. */
    constructor(r: Corrida, estado: AppState) : this(estado, r.chatId)

    override operator fun invoke() {
        // A run with no chatId does nothing and stays on the current screen.
        if (id != null) estado.ir(Pantalla.Chat(id))
    }
}
