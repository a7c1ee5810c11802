/*
 * Renders a tappable list of up to twelve resources from the summary, each with its pending count.
 * Tapping a row writes that resource into the shared filter state. It then calls cargarPendientes
 * with the same state holders, so the call receives a filter that already holds the tapped
 * resource.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.PorteroResumen

// Recursos con más pendientes → tap recurso lo pone como filtro y recarga.
class RecursosPendientes(
    private val resumen: PorteroResumen,
    private val estado: AppState,
    private val filtro: MutableState<String>,
    private val cargando: MutableState<Boolean>,
    private val datos: MutableState<PorteroResumen?>,
    private val colores: Colores,
) {
    @Composable
    fun LazyItemScope.Contenido() {
        Seccion("Recursos con más pendientes") {
            Column {
                // take(12) caps the rows, so a list of 30 shows only its first 12 in the summary's
                // order. An empty list leaves an empty column under the section title. The indice
                // check puts separators only between rows.
                resumen.recursos.take(12).forEachIndexed { indice, recurso ->
                    if (indice > 0) Separador()
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // The filter is assigned before the load call, not after it.
                                filtro.value = recurso.recurso
                                cargarPendientes(estado, cargando, filtro, datos)
                            }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name the leftover width and cuts it to one
                        // ellipsized line, keeping the count visible at the row's end.
                        Text(recurso.recurso, color = colores.texto, fontSize = 13.sp, fontFamily = FuenteCodigo,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Text("${recurso.n}", color = colores.tenue, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
