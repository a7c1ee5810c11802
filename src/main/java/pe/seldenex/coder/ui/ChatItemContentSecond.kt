package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

internal class ChatItemContentSecond(
    private val items: List<ChatView>,
    private val ahora: Long,
    private val estado: AppState,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val it = items[index]
        FilaChat(
            it,
            ahora,
            remember(estado, it) { AbrirChatAccion(estado, it) },
        )
    }
}
