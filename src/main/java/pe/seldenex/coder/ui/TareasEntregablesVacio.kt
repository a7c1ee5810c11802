/*
 * A composable lazy-list item shown when there are no entregables. Its text explains that entries
 * appear once an AI delivers a change or publishes a file.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class TareasEntregablesVacio(private val c: Colores) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 20sp line height spaces the wrapped 14sp text evenly.
        Text(
            text = "A\u00fan no hay entregables. Cuando una IA sube un cambio con \u00abentregar\u00bb o publica un archivo, aparece aqu\u00ed.",
            color = this.c.tenue,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}
