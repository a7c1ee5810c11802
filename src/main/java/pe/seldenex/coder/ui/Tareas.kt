/*
 * Builds a screen with three tabs (deliverables, scheduled tasks and Guardián notices), each
 * loading its data through blocks handed to estado.lanzar that call estado.api and listing the
 * results in a LazyColumn. PantallaTareas owns the chosen tab, the flag for the new-task sheet and
 * the scheduled-task list, so that list outlives tab switches and the sheet can prepend a created
 * task to it. The sheet collects a project, an instruction (typed or dictated), a timing and a
 * mode, then passes its state holders to HojaNuevaTareaEnviar. Top-level helpers turn deliverable
 * types, schedules and timestamps into short labels.
 */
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

internal fun nombreTipoEntregable(t: String) = when (t) {
    "commit" -> "Commit"
    "enlace" -> "Enlace"
    "apk" -> "APK"
    "captura" -> "Captura"
    "documento" -> "Documento"
    "reporte" -> "Reporte"
    else -> "Archivo"
}

/**
 * Describes when a task runs. For "intervalo" a missing interval counts as 60 minutes, and whole
 * hours are shown as hours, so 120 gives "Cada 2 h" and 90 gives "Cada 90 min". For "diario" a
 * missing hour shows as "08:00". Any other tipo, including "una_vez", gives "Una vez".
 */
internal fun cuandoCorre(t: Programado): String = when (t.tipo) {
    "intervalo" -> {
        val m = t.intervaloMin ?: 60
        if (m % 60 == 0) "Cada ${m / 60} h" else "Cada $m min"
    }
    "diario" -> "Todos los días a las ${t.hora ?: "08:00"}"
    else -> "Una vez"
}

/** Fecha → "en 2 d", "en 5 h 3 min", "en 12 min" (relativa a [ahora]). */
internal fun fechaCorta(ms: Long, ahora: Long): String {
    var diff = ms - ahora
    // Any moment at or before ahora, including a past date, shows as "ahora".
    if (diff <= 0) return "ahora"
    // Integer division truncates, so a gap of 119,999 ms counts as 1 min.
    val min = diff / 60000
    if (min < 60) return "en $min min"
    val h = min / 60
    // For example, 185 minutes gives h = 3 and 185 % 60 = 5, which reads "en 3 h 5 min".
    if (h < 24) return "en $h h ${min % 60} min"
    // Days are truncated and the leftover hours are dropped, so 47 h shows as "en 1 d".
    return "en ${h / 24} d"
}

@Composable
fun PantallaTareas(estado: AppState) {
    var pestana by remember { mutableStateOf("entregables") }
    var nueva by remember { mutableStateOf(false) }
    // The list is held at screen level. It therefore survives when the Programados tab leaves
    // composition, and the sheet's callback can insert into it.
    val programados = remember { mutableStateListOf<Programado>() }

    // Clears the list and refills it with the API result inside one launched block. The function
    // is also handed to Programados as its reload action.
    fun cargarProgramados() {
        estado.lanzar {
            val s = estado.api.programados(); programados.clear(); programados.addAll(s)
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The trailing slot shows the add button only on the programados tab, so the new-task
        // sheet opens only from there.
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
        // Any tab value other than the first two falls through to Guardian.
        if (pestana == "entregables") Entregables(estado)
        else if (pestana == "programados") Programados(estado, programados, ::cargarProgramados)
        else Guardian(estado)
    }

    // A created task goes in at index 0 and the tab switches to programados, so the new task shows
    // at the top without a reload.
    if (nueva) HojaNuevaTarea(estado, { nueva = false }) { t ->
        programados.add(0, t); pestana = "programados"
    }
}

@Composable
private fun Entregables(estado: AppState) {
    val colores = LocalColores.current
    // lista is kept as a MutableState and passed down, so the loader and the item list can replace
    // it.
    val lista = remember { mutableStateOf<List<Entregable>>(emptyList()) }
    var cargado by remember { mutableStateOf(false) }
    val filtro = remember { mutableStateOf("todos") } // todos | commit | otros
    // cargado flips to true only after the loader in the launched block has run. The same cargar
    // is passed down as the reload action.
    fun cargar() = estado.lanzar { TareasCargaEntregables(estado, lista)(); cargado = true }
    // With a Unit key the load runs once, when this tab enters composition. It runs again whenever
    // the tab is reopened.
    LaunchedEffect(Unit) { cargar() }
    // ahora is read on each recomposition, so relative times refresh only when the screen
    // recomposes.
    val ahora = Plataforma.ahora()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (!cargado) item { TareasEntregablesCargando(colores)(this) }
        else TareasListaEntregables(lista.value, filtro, colores, estado, lista, ahora) { cargar() }(this)
    }
}

/** Cuerpo de la lista de entregables: filtro, vacío o una tarjeta por entregable visible. */
internal fun tareasLista(
    entregables: List<Entregable>, filtro: MutableState<String>, c: Colores, estado: AppState,
    lista: MutableState<List<Entregable>>, ahora: Long, accion: () -> Unit, scope: LazyListScope,
) = with(scope) {
    // The filter row is always the first item, even when no deliverable matches.
    item { TareasEntregablesFiltro(filtro)(this) }
    // The "otros" filter keeps every type except "commit", so links, APKs, captures,
    // documents and reports all fall under it.
    val visibles = entregables.filter { filtro.value == "todos" || (if (filtro.value == "commit") it.tipo == "commit" else it.tipo != "commit") }
    // The empty placeholder appears when the current filter hides everything, not only when the
    // list itself is empty.
    if (visibles.isEmpty()) item { TareasEntregablesVacio(c)(this) }
    // Items are keyed by id. A LazyColumn rejects duplicate keys, so ids must be unique among the
    // visible entries.
    items(visibles.size, key = { visibles[it].id }) { i -> EntregablesItemContent(visibles, estado, c, ahora)(this, i) }
}

@Composable
private fun Programados(estado: AppState, programados: MutableList<Programado>, recargar: () -> Unit) {
    val colores = LocalColores.current
    val cargado = remember { mutableStateOf(false) }
    // The empty message depends on cargado, which stays false until this effect has called
    // recargar.
    LaunchedEffect(Unit) { recargar(); cargado.value = true }
    val ahora = Plataforma.ahora()

    // A single nullable String shared by every ProgramadoItem, so all items see and change the
    // same value.
    val abierto = remember { mutableStateOf<String?>(null) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (cargado.value && programados.isEmpty()) item { ProgramadosVacio(colores)() }
        items(programados.size, key = { programados[it].id }) { i ->
            ProgramadoItem(programados, estado, abierto, colores, ahora, programados, recargar)(this, i)
        }
    }
}

@Composable
private fun Guardian(estado: AppState) {
    val colores = LocalColores.current
    // null means the notices have not loaded yet. An empty list means they loaded and there are
    // none.
    val avisos = remember { mutableStateOf<List<AvisoGuardian>?>(null) }
    LaunchedEffect(Unit) { estado.lanzar { avisos.value = estado.api.avisosGuardian() } }
    val ahora = Plataforma.ahora()
    // Copying the state into a local lets the null and isEmpty checks below smart-cast lista.
    val lista = avisos.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The explanation item is always first, whether the list is loading, empty or filled.
        item {
            Text(
                "Tareas programadas a las que ya les enviaste instrucción (Programados → Nueva tarea), " +
                    "p. ej. revisar el desarrollo de un proyecto y avisarte si algo falla o está lento, " +
                    "pudiendo incluso corregirlo.",
                color = colores.tenue, fontSize = 14.sp
            )
        }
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
            items(lista.size, key = { lista[it].id }) { i -> AvisoGuardianItem(lista, i, colores, ahora, estado) }
        }
    }
}

@Composable
private fun HojaNuevaTarea(estado: AppState, cerrar: () -> Unit, creada: (Programado) -> Unit) {
    val colores = LocalColores.current
    // Starts on the first project. It is null when estado.proyectos is empty.
    val proyectoId = remember { mutableStateOf(estado.proyectos.firstOrNull()?.id) }
    // Each field has a MutableState holder plus a delegated var. The UI uses the var, while
    // HojaNuevaTareaEnviar receives the holders themselves.
    var projectId by proyectoId
    val instruccion = remember { mutableStateOf("") }
    var prompt by instruccion
    val tipoState = remember { mutableStateOf("una_vez") }
    var tipo by tipoState
    val minutosState = remember { mutableStateOf("30") }
    var minutos by minutosState
    val horaState = remember { mutableStateOf("08:00") }
    var hora by horaState
    val intervaloState = remember { mutableStateOf("60") }
    var intervalo by intervaloState
    val modoState = remember { mutableStateOf("informar") } // informar | actuar (por defecto: solo informa)
    var modo by modoState
    val enviandoState = remember { mutableStateOf(false) }
    var enviando by enviandoState

    HojaCoder("Nueva tarea", cerrar) {
        Text("Proyecto", color = colores.tenue, fontSize = 13.sp)
        // chips de proyecto en filas de 3
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Projects are laid out three per row, and the last row takes the remainder, so 7
                // projects give rows of 3, 3 and 1.
                estado.proyectos.chunked(3).forEach { fila ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The selected chip gets the acentoSuave background and no border. The
                        // others get no background and a border.
                        fila.forEach { Chip(it.name, { projectId = it.id }, if (projectId == it.id) colores.acentoSuave else null, conBorde = projectId != it.id) }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            CampoTexto(prompt, { prompt = it }, "Qué debe hacer la IA (p. ej. revisa que el login siga funcionando)", Modifier.weight(1f), maxLines = 4)
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable {
                    // Dictated text is appended after a single space, so "revisa" plus "login"
                    // gives "revisa login", and an empty prompt gives just "login". Null or blank
                    // results leave the prompt unchanged.
                    Plataforma.dictar { t -> if (!t.isNullOrBlank()) prompt = ("$prompt ".trimEnd() + " " + t).trim() }
                }, contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.Mic, "Dictar", Modifier.size(20.dp), tint = colores.texto) }
        }
        Text("Cuándo", color = colores.tenue, fontSize = 13.sp)
        Segmentos(listOf("una_vez" to "Una vez", "diario" to "Diario", "intervalo" to "Cada…"), tipo) { tipo = it }
        // Only the field for the chosen tipo is shown, but all three values stay in state, so
        // switching timing types keeps earlier entries.
        when (tipo) {
            "una_vez" -> CampoTexto(minutos, { minutos = it.filter(Char::isDigit) }, "En cuántos minutos", tipoTeclado = KeyboardType.Number)
            "diario" -> CampoTexto(hora, { hora = it.take(5) }, "Hora (HH:MM, hora de Lima)")
            else -> CampoTexto(intervalo, { intervalo = it.filter(Char::isDigit) }, "Cada cuántos minutos (mínimo 15)", tipoTeclado = KeyboardType.Number)
        }
        Text("Qué puede hacer", color = colores.tenue, fontSize = 13.sp)
        Segmentos(listOf("informar" to "Solo revisar e informar", "actuar" to "Puede corregir"), modo) { modo = it }
        BotonPrincipal(
            texto = if (enviando) "Creando…" else "Crear tarea", modifier = Modifier.fillMaxWidth(),
            habilitado = prompt.isNotBlank() && !enviando
        ) {
            // enviando is set before the request launches, so the label turns to "Creando…" and
            // the button disables right away, which blocks a second tap.
            enviando = true
            estado.lanzar {
                HojaNuevaTareaEnviar(
                    estado, creada, cerrar, proyectoId, instruccion, tipoState, modoState,
                    minutosState, horaState, intervaloState, enviandoState,
                )()
            }
        }
    }
}
