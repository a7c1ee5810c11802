package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.PorteroResumen

// Título de la zona de recientes: “Recientes” o “Recientes · <tipo>” según la categoría.
class TituloRecientes(
    private val resumen: PorteroResumen,
    private val tipo: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Contenido() {
        // With no type selected, or none in resumen.tipos matching the selection, the title is
        // plain "Recientes".
        val texto = tipo.value?.let { seleccionado ->
            val nombre = resumen.tipos.find { it.tipo == seleccionado }?.nombre
            nombre?.let { "Recientes · $it" }
        } ?: "Recientes"
        Titulo(texto)
    }
}
