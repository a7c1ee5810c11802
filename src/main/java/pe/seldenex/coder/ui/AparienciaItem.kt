/*
 * Renders one lazy-list item: a titled column holding a three-way theme selector and a card of
 * system settings rows. Both read and write the same AppState.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.data.AppState

/**
 * Theme segments above a card whose content comes from FilasAjustesSistema, both driven by
 * the same AppState.
 */
class AparienciaItem(private val estado: AppState) {
    @Composable
    fun LazyItemScope.Content() {
        // ── Apariencia + seguridad ──
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Titulo("Apariencia y seguridad")
            val temas = listOf("claro" to "Claro", "oscuro" to "Oscuro", "sistema" to "Sistema")
            // The chosen theme is not stored here. Whatever Segmentos reports goes straight to
            // cambiarTema, and the current value is read back from estado.tema.
            Segmentos(temas, estado.tema) { estado.cambiarTema(it) }
            Tarjeta(Modifier.fillMaxWidth()) {
                FilasAjustesSistema(estado)
            }
        }
    }
}
