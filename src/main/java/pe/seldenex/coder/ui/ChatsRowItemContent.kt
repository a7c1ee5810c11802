/*
 * Builds one list item that holds a horizontally scrolling strip of active chats, with a focus
 * item appended at its end, and below it a legend row with a dot and short name for each active
 * CLI plus a caption at the far right. The colors, chat list, app state and focus requester are
 * fixed at construction and read again on every recomposition.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Plataformas

class ChatsRowItemContent(
    private val c: Colores,
    private val activos: List<ChatView>,
    private val estado: AppState,
    private val foco: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys each chat by its id so that Compose keeps item state tied to the chat when the
            // list changes; ids must be unique, because duplicate keys make the lazy row throw.
            items(
                count = activos.size,
                key = { activos[it].id },
            ) { idx -> ChatActivoItem(idx, activos, estado) }
            // Comes after all the chat items, so with an empty list it is the only item in the
            // row.
            item { FocoFinalItem(c, foco) }
        }
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (s in estado.clisActivas) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PuntoMarca(s, tamano = 8.dp)
                    Text(Plataformas.corto(s), color = c.tenue, fontSize = 12.sp)
                }
            }
            // The weighted spacer takes all leftover width, which pushes the caption to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text("punteado = trabajando", color = c.tenue, fontSize = 12.sp)
        }
    }
}
