/*
 * Draws one row of a lazy list as a full-width card for the item at the given index. It finds the
 * project name and whether the row is expanded, then passes these and the shared state on to
 * ProgramadoItemContent.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Programado

class ProgramadoItem(
    private val items: List<Programado>,
    private val estado: AppState,
    private val abierto: MutableState<String?>,
    private val colores: Colores,
    private val ahora: Long,
    private val lista: MutableList<Programado>,
    private val cargar: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        // The name is null when no project in estado.proyectos has this row's projectId.
        val nombre = estado.proyectos.firstOrNull { it.id == t.projectId }?.name
        // abierto holds a single id, so at most one card is expanded; null means none.
        val ampliado = abierto.value == t.id
        // ProgramadoItemContent is built and called at once inside the card's content lambda.
        Tarjeta(modifier = Modifier.fillMaxWidth(), contenido = { ProgramadoItemContent(ampliado, t, abierto, nombre, colores, ahora, estado, lista, cargar)() })
    }
}
