/*
 * Draws chats from a list by index. The active item is a 36dp bubble that replaces the current
 * screen with that chat. ChatItemContent draws a row that gets the shared current time.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla

@Composable
internal fun LazyItemScope.ChatActivoItem(indice: Int, items: List<ChatView>, estado: AppState) {
    val chat = items[indice]
    BurbujaChat(chat, 36.dp, compacto = false) {
        estado.reemplazar(Pantalla.Chat(chat.id))
    }
}

internal class ChatItemContent(
    private val items: List<ChatView>,
    private val ahora: Long,
    private val estado: AppState,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val chat = items[index]
        // The open action is remembered per state and chat, so recompositions reuse one instance.
        FilaChat(
            chat,
            ahora,
            remember(estado, chat) { AbrirChatAccion(estado, chat) },
        )
    }
}
