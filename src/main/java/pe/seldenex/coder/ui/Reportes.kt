/*
 * Shows the list of reports and the detail screen of one report, both read from AppState. The list
 * draws estado.reportes and opens a report by sending Pantalla.Reporte with its id to estado.ir.
 * The detail screen starts from the cached list entry with that id, then replaces it with the copy
 * that estado.api.reporte returns. A decision or a project change goes through the local guardar,
 * which writes the host's answer both into the screen state and into the matching slot of
 * estado.reportes, so the list shows the change when the user goes back.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.ReporteInfo
import pe.seldenex.coder.data.haceCuanto
import pe.seldenex.coder.platform.Plataforma

// Reportes: la lista (los que esperan decisión, marcados) y el detalle con su diagnóstico y plan.

@Composable
fun PantallaReportes(estado: AppState) {
    val c = LocalColores.current
    // Read once per composition, so every row's age is measured against the same instant, and the
    // ages only move when the screen recomposes.
    val ahora = Plataforma.ahora()
    Column(Modifier.fillMaxSize()) {
        Encabezado("Reportes", { estado.atras() })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty message is an extra item shown only while the list is empty. Each row is
            // keyed by report id, and waiting reports get a dot in front of the title. The
            // subtitle uses updatedAt only when it is above zero: a report with updatedAt 0 shows
            // its age from createdAt.
            if (estado.reportes.isEmpty()) item { Text("Sin reportes todavía.", color = c.tenue, fontSize = 14.sp) }
            // estado.reportes lo llena refrescarTodo y lo actualiza el aviso "reporte" del WebSocket.
            items(estado.reportes, key = { it.id }) { r ->
                Fila(
                    titulo = (if (r.esperando) "● " else "") + r.titulo,
                    sub = "${r.estado} · ${haceCuanto(r.updatedAt.takeIf { it > 0 } ?: r.createdAt, ahora)}",
                ) { estado.ir(Pantalla.Reporte(r.id)) }
            }
        }
    }
}

@Composable
fun PantallaReporte(estado: AppState, id: String) {
    val c = LocalColores.current
    // Keyed on id, so opening another report resets both values. It starts as null when the list
    // does not hold this id yet, and the screen then shows "Cargando…" until the fetch below
    // lands.
    var reporte by remember(id) { mutableStateOf(estado.reportes.firstOrNull { it.id == id }) }
    var nota by remember(id) { mutableStateOf("") }
    // Runs once per id. The fetched copy replaces only the screen state; estado.reportes is left
    // as it is here.
    LaunchedEffect(id) { estado.lanzar { reporte = estado.api.reporte(id) } }

    // Lo que responde el host reemplaza al reporte en pantalla y en la lista.
    fun guardar(bloque: suspend () -> ReporteInfo) = estado.lanzar {
        // The API call runs first, so the two writes below happen only after it returns a report.
        val r = bloque()
        reporte = r
        // Matches on the returned report's id. The result is -1 when the list lacks that report,
        // for example when the screen was opened before the list loaded; then only the screen
        // state changes.
        val i = estado.reportes.indexOfFirst { it.id == r.id }
        if (i >= 0) estado.reportes[i] = r
    }

    Column(Modifier.fillMaxSize()) {
        Encabezado(reporte?.titulo ?: "Reporte", { estado.atras() })
        // Leaves the Column early while nothing is loaded, so only the header (titled "Reporte")
        // and the loading text are drawn.
        val r = reporte ?: return@Column Text("Cargando…", Modifier.padding(16.dp), color = c.tenue)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The state chip is highlighted with the espera color only for waiting
                    // reports. System and risk chips appear only when those fields are set.
                    Chip(r.estado, fondo = if (r.esperando) c.espera else null)
                    r.sistema?.let { Chip(it) }
                    r.riesgo?.let { Chip("Riesgo: $it") }
                }
            }
            // Each optional block becomes its own lazy item only when its field is non-null, so
            // absent sections take no space.
            r.texto?.let { item { TextoRico(it) } }
            r.diagnostico?.let { item { Seccion("Diagnóstico") { TextoRico(it, Modifier.padding(14.dp)) } } }
            r.plan?.let { item { Seccion("Plan") { TextoRico(it, Modifier.padding(14.dp)) } } }
            if (r.archivos.isNotEmpty()) item {
                Seccion("Archivos") {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        r.archivos.forEach { Text(it, color = c.texto, fontSize = 13.sp, fontFamily = FuenteCodigo) }
                    }
                }
            }
            r.nota?.let { item { Text("Nota: $it", color = c.tenue, fontSize = 13.sp) } }
            // Link and video open outside the app through Plataforma.abrirUrl. Chat and project
            // navigate inside the app, and each link appears only when its id or URL is present.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    r.enlace?.let { Enlace("Abrir enlace") { Plataforma.abrirUrl(it) } }
                    r.video?.let { Enlace("Ver video") { Plataforma.abrirUrl(it) } }
                    r.chatId?.let { Enlace("Ir al chat") { estado.ir(Pantalla.Chat(it)) } }
                    r.projectId?.let { Enlace("Ir al proyecto") { estado.ir(Pantalla.Proyecto(it)) } }
                }
            }
            item {
                Seccion("Decisión") {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The note is not cleared after a decision, so it stays in the field for
                        // the next action on this report.
                        CampoTexto(nota, { nota = it }, "Nota (opcional)", Modifier.fillMaxWidth(), maxLines = 4)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Both buttons send the rendered report's id and the note as it is at
                            // click time. A blank note, even one made only of spaces, is sent as
                            // null.
                            BotonPrincipal("Aprobar plan", Modifier.weight(1f)) { guardar { estado.api.decidirReporte(r.id, "aprobar", nota.ifBlank { null }) } }
                            BotonSecundario("Rechazar", Modifier.weight(1f)) { guardar { estado.api.decidirReporte(r.id, "rechazar", nota.ifBlank { null }) } }
                        }
                    }
                }
            }
            item {
                Seccion("Proyecto") {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        // Every project in estado.proyectos is listed. The current one is checked
                        // and not clickable; tapping another assigns it through guardar. With no
                        // projects loaded, the section shows only its title.
                        estado.proyectos.forEach { p ->
                            val elegido = p.id == r.projectId
                            Text(
                                (if (elegido) "✓ " else "") + p.name,
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)
                                    .clickable(enabled = !elegido) { guardar { estado.api.asignarProyectoReporte(r.id, p.id) } },
                                color = c.texto, fontSize = 14.sp,
                                fontWeight = if (elegido) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}
