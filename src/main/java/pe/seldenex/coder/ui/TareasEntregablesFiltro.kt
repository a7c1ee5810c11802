/*
 * A composable lazy-list item that offers three filter segments. Choosing a segment writes that
 * choice back into the shared filtro state.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TareasEntregablesFiltro(private val filtro: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val opciones = listOf(
            "todos" to "Todos",
            "commit" to "Commits",
            "otros" to "Archivos y enlaces",
        )
        // The current filtro value is passed in, and the callback overwrites it, so any reader of
        // filtro recomposes.
        Segmentos(opciones, filtro.value) {
            filtro.value = it
        }
    }
}
