/*
 * Draws the chat row at index i of a lazy list. The row gets the shared ahora value and a click
 * action built by AbrirChatAccion from estado and the chosen chat.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

internal class ProyectoFilaChatItem(
    private val items: List<ChatView>,
    private val ahora: Long,
    private val estado: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws IndexOutOfBoundsException, so i must stay below the list
        // size.
        val chat = items[i]
        FilaChat(
            chat = chat,
            ahora = ahora,
            // La acción se conserva mientras no cambien el estado ni el chat.
            onClick = remember(estado, chat) {
                AbrirChatAccion(
                    estado = estado,
                    chat = chat
                )
            }
        )
    }
}
