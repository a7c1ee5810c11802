/*
 * Renders one row of a lazy list of memory search results, taking the item at the given index from
 * the list the class holds. The row is a clickable column whose click handler is built from that
 * item and the shared app state, with a small header line above the item's text.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.BusquedaMemoria

// fila de una memoria: tipo, clave y proyecto sobre el texto (click: abre su chat o proyecto)
internal class MemoriaItemContent(
    private val items: List<BusquedaMemoria>,
    private val estado: AppState,
    private val c: Colores
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val m = items[index]
        // The handler is rebuilt from the current item and estado on every recomposition.
        Column(
            Modifier.fillMaxWidth().clickable(onClick = PantallaInicioBusquedaClick(m, estado))
                .padding(start = 28.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            // A null proyecto drops the " · " suffix, so tipo "nota" with clave "k1" shows "[nota]
            // k1".
            Text(
                "[${m.tipo}] ${m.clave}${if (m.proyecto == null) "" else " · ${m.proyecto}"}",
                color = c.tenue,
                fontSize = 12.sp,
                fontFamily = FuenteCodigo,
                maxLines = 1
            )
            // Long text is cut to two lines, ending in an ellipsis.
            Text(m.texto, color = c.texto, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
