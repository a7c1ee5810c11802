/*
 * Renders one deliverable card at a given index of the shared items list. It looks up the project
 * name in the app state, then shows a header with the type chip, context and relative age,
 * followed by the title, optional description and ref. A final row holds links that appear only
 * when their fields are set. Each tap handler is wrapped in remember, so it is rebuilt only when
 * its keys change.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Entregable
import pe.seldenex.coder.data.haceCuanto

// Contenido de cada entregable de la lista: una tarjeta con encabezado, título,
// descripción, ref y acciones.
internal class EntregablesItemContent(
    private val items: List<Entregable>,
    private val estado: AppState,
    private val colores: Colores,
    private val ahora: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, since direct indexing throws otherwise.
        val e = items[i]
        // When no project matches projectId, proyecto is null and is simply left out of the
        // context line.
        val proyecto = estado.proyectos.firstOrNull { it.id == e.projectId }?.name
        Tarjeta(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Encabezado: tipo + proyecto + cliente + hace cuánto
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Chip(nombreTipoEntregable(e.tipo))
                    Spacer(Modifier.width(8.dp))
                    // listOfNotNull drops null parts: project "Web" with a null cli gives "Web",
                    // and both null give an empty line.
                    val contexto = listOfNotNull(proyecto, e.cli).joinToString(" · ")
                    // weight(1f) lets the context fill the leftover width and truncate with an
                    // ellipsis, so the age text stays visible at the end.
                    Text(contexto, color = colores.tenue, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    // The age is measured against ahora, which is passed in once, so every card
                    // uses the same reference time.
                    Text(haceCuanto(e.fecha, ahora), color = colores.tenue, fontSize = 12.sp)
                }
                // Título
                Text(e.titulo, color = colores.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Descripción (opcional)
                e.descripcion?.takeIf { it.isNotBlank() }?.let {
                    // Null or blank descriptions are skipped entirely.
                    Text(it, color = colores.texto, fontSize = 13.sp, lineHeight = 18.sp,
                        maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
                // Ref (primeros 12 caracteres) si existe
                e.ref?.let { Text(it.take(12), color = colores.tenue, fontSize = 12.sp, fontFamily = FuenteCodigo) }
                // Acciones según qué campos tenga
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Keying on the url keeps the same handler across recompositions until the url
                    // changes.
                    e.url?.let { Enlace("Abrir", alTocar = remember(it) { TareasAbrirEnlace(it) }) }
                    // Con ruta y chat se puede ver el archivo
                    if (e.ruta != null && e.chatId != null) {
                        // The handler is keyed on both the state and the whole deliverable.
                        Enlace("Ver archivo", alTocar = remember(estado, e) { TareasIrArchivos(estado, e) })
                    }
                    // Saltar al chat de origen
                    e.chatId?.let { Enlace("Ir al chat", alTocar = remember(estado, it) { TareasIrChat(estado, it) }) }
                }
            }
        }
    }
}
