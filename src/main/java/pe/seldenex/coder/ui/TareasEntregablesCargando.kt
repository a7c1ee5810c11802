/*
 * A composable lazy-list item shown while the entregables are still loading. It shows a fixed
 * "Cargando…" text in the tenue colour taken from c.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TareasEntregablesCargando(private val c: Colores) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "Cargando\u2026",
            color = this.c.tenue,
        )
    }
}
