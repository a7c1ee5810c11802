package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

/**
 * Relevo manual del chat: lo pide a la API y actualiza el chat con la respuesta.
 */
internal class RelevoChat(
    private val estado: AppState,
    private val chat: ChatView,
) {
    suspend operator fun invoke() {
        // If relevo throws, actualizarChat is skipped and the stored chat is left unchanged.
        val actualizado = estado.api.relevo(chat.id, "manual")
        estado.actualizarChat(actualizado)
    }
}
