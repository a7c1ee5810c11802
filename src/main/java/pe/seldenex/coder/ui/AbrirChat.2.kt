package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Corrida
import pe.seldenex.coder.data.Pantalla

/** Abre el chat de la corrida, si lo tiene. */
internal class AbrirChat(
    private val r: Corrida,
    private val estado: AppState,
) : () -> Unit {
    override fun invoke() {
        val cid = r.chatId
        // A run with no chatId does nothing and stays on the current screen.
        if (cid != null) estado.ir(Pantalla.Chat(cid))
    }
}
