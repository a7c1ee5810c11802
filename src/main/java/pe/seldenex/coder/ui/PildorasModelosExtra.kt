package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

/** Píldoras para cambiar el modelo del chat a uno de los extra. */
@Composable
internal fun FlowRowScope.PildorasModelosExtra(
    extras: List<String>, chat: ChatView, estado: AppState,
) {
    // The label uses nombreModelo, but the selection compares the raw name. If chat.model is not
    // in extras, no pill is highlighted.
    extras.forEach { m ->
        PildoraModelo(
            nombreModelo(chat.cli, m), chat.model == m,
        ) {
            hojaModoEditar(estado, chat) { put("model", m) }
        }
    }
}
