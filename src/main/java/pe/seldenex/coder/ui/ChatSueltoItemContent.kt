package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

/**
 * Draws the row at index as a FilaChat, with the same ahora timestamp for every row; the open
 * action is remembered per estado and chat, so recomposing does not create a new one.
 */
internal class ChatSueltoItemContent(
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
        FilaChat(
            chat,
            ahora,
            remember(estado, chat) { AbrirChatAccion(estado, chat) },
        )
    }
}
