/*
 * A callable that, when invoked, moves the shared app state to the chat screen for this chat's id.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla

class AbrirChatAction(
    private val estado: AppState,
    private val chat: ChatView,
) : () -> Unit {
    override fun invoke() {
        estado.ir(Pantalla.Chat(chat.id))
    }
}
