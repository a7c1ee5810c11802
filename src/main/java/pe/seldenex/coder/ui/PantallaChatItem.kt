/*
 * Renders one row of the lazy chat list: the list calls this object with an index, and it picks
 * the composable for that item's kind, passing the shared state and the chat's CLI where needed.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

/** Render de cada elemento del chat según su tipo. */
internal class PantallaChatItem(
    private val items: List<Item>,
    private val estado: AppState,
    private val chat: ChatView,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. For approvals, the decision is remembered per state and
        // item, so it is rebuilt only when one of them changes.
        when (val item = items[index]) {
            is Item.Mensaje -> Mensaje(estado, item.ev, chat.cli)
            is Item.Herramientas -> GrupoHerramientas(item.lista)
            is Item.Aviso -> Aviso(item.ev)
            is Item.Aprobacion -> TarjetaAprobacion(
                item.ev, chat.cli, remember(estado, item) { chatDecision(item, estado) },
            )
        }
    }
}
