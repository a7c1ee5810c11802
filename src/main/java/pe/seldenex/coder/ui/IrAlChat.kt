/*
 * Parameterless callback that captures the app state and one chat view, and switches the app to
 * that chat by its id.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla

// Abre la pantalla del chat indicado.
internal class IrAlChat(
    private val estado: AppState,
    private val ch: ChatView,
) : () -> Unit {
    override fun invoke() {
        estado.ir(Pantalla.Chat(ch.id))
    }
}
