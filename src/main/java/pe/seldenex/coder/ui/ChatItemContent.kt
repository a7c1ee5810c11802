package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla

@Composable
private fun LazyItemScope.ChatItemContent(indice: Int, items: List<ChatView>, estado: AppState) {
    val chat = items[indice]
    // Tapping opens this chat through reemplazar, and indice must lie within items or the lookup
    // throws.
    BurbujaChat(chat, 36.dp, deTarjeta = false) {
        estado.reemplazar(Pantalla.Chat(chat.id))
    }
}
