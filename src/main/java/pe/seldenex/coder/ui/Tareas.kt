package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.AvisoGuardian
import pe.seldenex.coder.data.Entregable
import pe.seldenex.coder.data.Programado
import pe.seldenex.coder.platform.Plataforma

// Pantalla de entregables, tareas programadas y avisos del Guardián, con el formulario "nueva tarea" (con dictado).

private fun nombreTipoEntregable(t: String) = when (t) {
    "commit" -> "Commit"
    "enlace" -> "Enlace"
    "apk" -> "APK"
    "captura" -> "Captura"
    "documento" -> "Documento"
    "reporte" -> "Reporte"
    else -> "Archivo"
}

private fun cuandoCorre(t: Programado): String = when (t.tipo) {
    "intervalo" -> {
        // A null intervaloMin is shown as 60 minutes; 120 gives "Cada 2 h" and 90 gives "Cada 90
        // min".
        val m = t.intervaloMin ?: 60
        if (m % 60 == 0) "Cada ${m / 60} h" else "Cada $m min"
    }
    "diario" -> "Todos los días a las ${t.hora ?: "08:00"}"
    else -> "Una vez"
}

/** Fecha → "en 2 d", "en 5 h 3 min", "en 12 min" (relativa a [ahora]). */
private fun fechaCorta(ms: Long, ahora: Long): String {
    // diff is in milliseconds; each unit is cut down, not rounded, so 47 h 59 min ahead shows "en
    // 1 d" and a past or equal date shows "ahora".
    var diff = ms - ahora
    if (diff <= 0) return "ahora"
    val min = diff / 60000
    if (min < 60) return "en $min min"
    val h = min / 60
    // 3 h 5 min ahead gives min = 185, h = 3, and the text "en 3 h 5 min".
    if (h < 24) return "en $h h ${min % 60} min"
    return "en ${h / 24} d"
}

@Composable
fun PantallaTareas(estado: AppState) {
    var pestana by remember { mutableStateOf("entregables") }
    var nueva by remember { mutableStateOf(false) }
    // The list lives here, not in Programados, so it outlives tab switches and the new-task sheet
    // can insert into it.
    val programados = remember { mutableStateListOf<Programado>() }

    fun cargarProgramados() {
        estado.lanzar {
            val s = estado.api.programados(); programados.clear(); programados.addAll(s)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Encabezado("Entregables y tareas", { estado.atras() }) {
            val colores = LocalColores.current
            if (pestana == "programados") {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(colores.superficie2)
                        .clickable { nueva = true }, contentAlignment = Alignment.Center
                ) { Icon(Icons.Default.Add, "Nueva tarea", Modifier.size(20.dp), tint = colores.texto) }
            }
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Segmentos(
                listOf(
                    "entregables" to "Entregables",
                    "programados" to "Programados",
                    "guardian" to "Guardián",
                ), pestana
            ) { pestana = it }
        }
        if (pestana == "entregables") Entregables(estado)
        else if (pestana == "programados") Programados(estado, programados, ::cargarProgramados)
        else Guardian(estado)
    }

    // The created task is put first and the tab is switched so it shows without waiting for a
    // reload.
    if (nueva) HojaNuevaTarea(estado, { nueva = false }) { t ->
        programados.add(0, t); pestana = "programados"
    }
}

@Composable
private fun Entregables(estado: AppState) {
    val colores = LocalColores.current
    val lista = remember { mutableStateOf<List<Entregable>?>(null) }
    val filtro = remember { mutableStateOf("todos") } // todos | commit | archivos
    LaunchedEffect(Unit) { estado.lanzar { lista.value = estado.api.entregables() } }
    val ahora = Plataforma.ahora()
    val entregables = lista.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Segmentos(listOf("todos" to "Todos", "commit" to "Commits", "archivos" to "Archivos"), filtro.value) { filtro.value = it }
        }
        if (entregables == null) {
            item { Text("Cargando…", color = colores.tenue, fontSize = 14.sp) }
        } else {
            // The "archivos" filter keeps every type except "commit", so links, APKs, captures,
            // documents and reports all fall under it.
            val visibles = entregables.filter { filtro.value == "todos" || (if (filtro.value == "commit") it.tipo == "commit" else it.tipo != "commit") }
            if (visibles.isEmpty()) item { Text("Todavía no hay entregables aquí.", color = colores.tenue, fontSize = 14.sp) }
            // creado is multiplied by 1000.0 before fechaCorta, so it is read as seconds (possibly
            // fractional) and turned into milliseconds; 1.7e9 s becomes 1.7e12 ms.
            items(visibles, key = { it.id }) { e ->
                Fila(e.titulo, "${nombreTipoEntregable(e.tipo)} · ${fechaCorta((e.creado * 1000.0).toLong(), ahora)}") {
                    // toque → abrir/compartir (archivo vía endpoint; commit/enlace ya traen url)
                    estado.lanzar {
                        // Commits and links carry their own url; every other type asks the API for
                        // one with guardarEntregable.
                        val u = if (e.tipo == "commit" || e.tipo == "enlace") e.url else estado.api.guardarEntregable(e.id)
                        if (u.isNullOrBlank()) { estado.mostrar("El administrador no comparte archivos."); return@lanzar }
                        // Commits and links are always copied, never opened; files are opened, and
                        // copied only when abrir returns false.
                        if (e.tipo == "commit" || e.tipo == "enlace") {
                            Plataforma.copiar(u); estado.mostrar("Enlace copiado.")
                        } else if (!Plataforma.abrir(u)) { Plataforma.copiar(u); estado.mostrar("Enlace copiado.") }
                    }
                }
            }
        }
    }
}

@Composable
private fun Programados(estado: AppState, programados: MutableList<Programado>, recargar: () -> Unit) {
    val colores = LocalColores.current
    val cargado = remember { mutableStateOf(false) }
    val confirmBorrar = remember { mutableStateOf<String?>(null) }
    // This runs every time Programados enters the composition, so each return to the tab reloads
    // the list.
    LaunchedEffect(Unit) { recargar(); cargado.value = true }
    val ahora = Plataforma.ahora()

    // Sustituye en la lista la tarea con el mismo id, si está.
    fun reemplazar(p: Programado) {
        // If the id is not in the list, the server's answer is dropped and nothing is added.
        val i = programados.indexOfFirst { it.id == p.id }
        if (i >= 0) programados[i] = p
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The empty-state text waits for cargado so it does not show before the first load has
        // been started.
        if (cargado.value && programados.isEmpty()) {
            item {
                Text(
                    "Sin tareas programadas todavía. Crea una con el botón +: le das instrucciones a la IA y " +
                        "ella trabaja en segundo plano (cada cierto tiempo o a una hora), aunque la app esté cerrada.",
                    color = colores.tenue, fontSize = 14.sp
                )
            }
        }
        items(programados, key = { it.id }) { p ->
            val sub = buildString {
                append(cuandoCorre(p))
                // Linked tasks (linked == 1) show the review text instead of a project name.
                if (p.linked == 1) append(" · revisa el desarrollo y te informa / corrige")
                else append(" · ").append(estado.nombreProyecto(p.projectId))
                // Output longer than 90 characters is cut to 90 and ends with an ellipsis.
                p.ultimaSalida?.let { append("\n").append(if (it.length > 90) it.take(90) + "…" else it) }
            }
            Fila(
                titulo = "${if (p.active == 1) "● " else "○ "}${p.prompt}",
                sub = sub,
                trailing = {
                    IconButton(onClick = { estado.lanzar { estado.api.ejecutar(p.id); recargar() } }) {
                        Icon(Icons.Default.PlayArrow, "Ejecutar ahora", tint = colores.acento)
                    }
                    val dot = if (p.active == 1) colores.acento else colores.tenue
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(colores.superficie2)
                            .clickable { estado.lanzar { reemplazar(estado.api.pausarProgramado(p.id)) } },
                        contentAlignment = Alignment.Center
                    ) { Box(Modifier.size(12.dp).clip(CircleShape).background(dot)) }
                    IconButton(onClick = { confirmBorrar.value = p.id }) {
                        Icon(Icons.Default.Delete, "Borrar", Modifier.size(18.dp), tint = colores.tenue)
                    }
                }
            )
            // confirmBorrar holds a single id, so only one row shows the confirm buttons at a
            // time; tapping delete on another row moves them.
            if (confirmBorrar.value == p.id) {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.End) {
                    // The confirm row is cleared only after borrarProgramado and the reload have
                    // run.
                    TextButton(onClick = {
                        estado.lanzar { estado.api.borrarProgramado(p.id); recargar(); confirmBorrar.value = null }
                    }) { Text("Borrar tarea", color = colores.peligro) }
                    TextButton(onClick = { confirmBorrar.value = null }) { Text("Cancelar", color = colores.acento) }
                }
            }
        }
    }
}

@Composable
private fun Guardian(estado: AppState) {
    val colores = LocalColores.current
    val avisos = remember { mutableStateOf<List<AvisoGuardian>?>(null) }
    LaunchedEffect(Unit) { estado.lanzar { avisos.value = estado.api.guardianAvisos() } }
    val ahora = Plataforma.ahora()
    val lista = avisos.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(
                "Tareas programadas a las que ya les enviaste instrucción (Programados → Nueva tarea), " +
                    "p. ej. revisar el desarrollo de un proyecto y avisarte si algo falla o está lento, " +
                    "pudiendo incluso corregirlo.",
                color = colores.tenue, fontSize = 14.sp
            )
        }
        // A null list means still loading; an empty list means the server returned no reviews.
        if (lista == null) {
            item { Text("Cargando…", color = colores.tenue, fontSize = 14.sp) }
        } else if (lista.isEmpty()) {
            item {
                Text("Sin revisiones todavía", color = colores.tenue, fontSize = 14.sp)
                Text(
                    "Crea una tarea en Programados y en «Tarea» elige «1 proyecto» → «Puede corregir». " +
                        "El Guardián corre con esa tarea y te avisa acá, aunque no hayas abierto la app.",
                    color = colores.tenue, fontSize = 14.sp
                )
            }
        } else {
            items(lista, key = { it.id }) { a ->
                val ok = a.estado == "ok"
                val borde = if (ok) colores.exito.copy(alpha = .55f) else colores.peligro.copy(alpha = .55f)
                val antes = if (ok) "✓ " else "⚠ "
                val sub = buildString {
                    append(fechaCorta((a.creado * 1000.0).toLong(), ahora))
                    if (a.tarea.isNotBlank()) append(" · ").append(a.tarea)
                    a.proyecto?.let { append(" · ").append(it) }
                    a.accion?.let { append("\n→ ").append(it) }
                }
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(16.dp))
                        .background(colores.superficie).border(1.dp, borde, RoundedCornerShape(16.dp)).padding(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(antes + a.resumen, color = colores.texto, fontWeight = FontWeight.Medium, fontSize = 14.sp)
                        if (sub.isNotBlank()) Text(sub, color = colores.tenue, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun HojaNuevaTarea(estado: AppState, cerrar: () -> Unit, creada: (Programado) -> Unit) {
    val colores = LocalColores.current
    // Defaults to the first project; it stays null when there are no projects.
    var projectId by remember { mutableStateOf(estado.proyectos.firstOrNull()?.id) }
    var prompt by remember { mutableStateOf("") }
    var tipo by remember { mutableStateOf("una_vez") }
    var minutos by remember { mutableStateOf("30") }
    var hora by remember { mutableStateOf("08:00") }
    var intervalo by remember { mutableStateOf("60") }
    var modo by remember { mutableStateOf("informar") } // informar | actuar (por defecto: solo informa)
    var enviando by remember { mutableStateOf(false) }

    HojaCoder("Nueva tarea", cerrar) {
        Text("Proyecto", color = colores.tenue, fontSize = 13.sp)
        // chips de proyecto en filas de 3
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                estado.proyectos.chunked(3).forEach { fila ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        fila.forEach { Chip(it.name, { projectId = it.id }, if (projectId == it.id) colores.acentoSuave else null, outline = projectId != it.id) }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            CampoTexto(prompt, { prompt = it }, "Qué debe hacer la IA (p. ej. revisa que el login siga funcionando)", Modifier.weight(1f), lineas = 4)
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable {
                    // Dictated text is appended after a single space; with prompt "revisa " and
                    // "el login" the result is "revisa el login", and an empty prompt yields just
                    // the dictated text.
                    Plataforma.dictar { t -> if (!t.isNullOrBlank()) prompt = ("$prompt ".trimEnd() + " " + t).trim() }
                }, contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.Mic, "Dictar", Modifier.size(20.dp), tint = colores.texto) }
        }
        Text("Cuándo", color = colores.tenue, fontSize = 13.sp)
        Segmentos(listOf("una_vez" to "Una vez", "diario" to "Diario", "intervalo" to "Cada…"), tipo) { tipo = it }
        when (tipo) {
            "una_vez" -> CampoTexto(minutos, { minutos = it.filter(Char::isDigit) }, "En cuántos minutos", tipoTeclado = KeyboardType.Number)
            "diario" -> CampoTexto(hora, { hora = it.take(5) }, "Hora (HH:MM, hora de Lima)")
            else -> CampoTexto(intervalo, { intervalo = it.filter(Char::isDigit) }, "Cada cuántos minutos (mínimo 15)", tipoTeclado = KeyboardType.Number)
        }
        Text("Qué puede hacer", color = colores.tenue, fontSize = 13.sp)
        Segmentos(listOf("informar" to "Solo revisar e informar", "actuar" to "Puede corregir"), modo) { modo = it }
        BotonPrincipal(
            text = if (enviando) "Creando…" else "Crear tarea", modifier = Modifier.fillMaxWidth(),
            habilitado = prompt.isNotBlank() && !enviando
        ) {
            // Set before the request so the button is disabled against a second submit.
            enviando = true
            estado.lanzar {
                // Only the field that matches tipo is sent; the others go as null.
                val p = estado.api.crearProgramado(
                    projectId = projectId, prompt = prompt.trim(), kind = tipo,
                    minutos = if (tipo == "una_vez") minutos.toIntOrNull() else null,
                    hora = if (tipo == "diario") hora else null,
                    intervaloMin = if (tipo == "intervalo") intervalo.toIntOrNull() else null,
                    modo = modo,
                )
                // creada runs before cerrar so the list is updated by the time the sheet closes.
                creada(p); cerrar()
            }
        }
    }
}
