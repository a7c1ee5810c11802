/*
 * Navigates the app state to the chat screen for the held chat's id when invoked as a no-argument
 * callback.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla

internal class AbrirChatAccion(
    private val estado: AppState,
    private val chat: ChatView,
) : Function0<Unit> {
    override fun invoke() {
        estado.ir(Pantalla.Chat(chat.id))
    }
}
