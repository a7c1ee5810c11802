/*
 * Builds a project's screen and the sheets it opens, and provides the file-viewing helpers that
 * ClicArchivo calls. PantallaProyecto keeps one state holder per piece of project data and a
 * LaunchedEffect that fills them through cargarDatosProyecto. A boolean flag per sheet shows that
 * sheet below the list. Each sheet gets a close callback, and most also get recargar, which bumps
 * a counter and makes the effect load everything again. For files, abrirArchivoTexto stores a
 * (path, text) pair that ContenidoArchivo renders.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.BackupInfo
import pe.seldenex.coder.data.FileEntry
import pe.seldenex.coder.data.McpServer
import pe.seldenex.coder.data.MemoryItem
import pe.seldenex.coder.data.Project
import pe.seldenex.coder.data.ProjectDetail
import pe.seldenex.coder.data.RepoStatus
import pe.seldenex.coder.data.ServerOpt
import pe.seldenex.coder.data.horaLima
import pe.seldenex.coder.platform.Plataforma

/** Guarda las reglas y los criterios de verificación de un proyecto y cierra la hoja. */
private suspend fun hojaReglasGuardar(
    estado: AppState, proyecto: Project, listo: () -> Unit, cerrar: () -> Unit,
    reglas: MutableState<String>, verificar: MutableState<String>,
) {
    // listo and cerrar run only after editarProyecto returns, so if the call throws the sheet
    // stays open and nothing reloads.
    estado.api.editarProyecto(proyecto.id, reglas.value.trim(), verificar.value.trim())
    listo()
    cerrar()
}

/**
 * Restaura el proyecto desde su respaldo y avisa de la hora de ese respaldo.
 *
 * `trabajando` vuelve a `false` en `finally`, también cuando la restauración falla.
 */
private suspend fun hojaRestaurar(
    estado: AppState, proyectoId: String, cerrar: () -> Unit,
    destino: MutableState<String>, trabajando: MutableState<Boolean>,
) {
    // On success, cerrar is the {listo(); cerrar()} wrapper built by HojaRestaurar, so the screen
    // reloads and the sheet closes. On failure, neither the notice nor cerrar runs.
    try {
        val restaurado = estado.api.restaurarProyecto(proyectoId, destino.value)
        estado.avisar("Restaurado desde el respaldo de ${horaLima(restaurado.desde)}")
        cerrar()
    } finally {
        trabajando.value = false
    }
}

/** Carga una carpeta del proyecto y la vuelca a la lista que la pinta. */
internal suspend fun cargarArchivos(
    estado: AppState, chatId: String, ruta: String, lista: MutableState<List<FileEntry>>,
) {
    // Replaces the whole list in one assignment, so observers see either the old folder or the new
    // one.
    lista.value = estado.api.archivos(chatId, ruta)
}

/** Lee un fichero de texto y lo deja listo para que [ContenidoArchivo] lo pinte. */
internal suspend fun abrirArchivoTexto(
    chatId: String, sub: String, estado: AppState, abierto: MutableState<Pair<String, String>?>,
) {
    // The pair holds the relative path first and the file text second, which is the shape
    // ContenidoArchivo reads.
    abierto.value = sub to estado.api.archivoTexto(chatId, sub)
}

/** El contenido de un fichero abierto, recortado a 60 000 caracteres. */
@Composable
internal fun LazyItemScope.ContenidoArchivo(a: Pair<String, String>) {
    // The code fence makes TextoRico show the text as a code block. A 100 000-character file shows
    // only its first 60 000 characters.
    TextoRico("```\n${a.second.take(60_000)}\n```")
}

/**
 * Placeholder row shown while a file's text is loading.
 */
@Composable
internal fun LazyItemScope.CargandoArchivo(c: Colores) {
    Text("Cargando…", color = c.tenue)
}

/**
 * Row shown when a folder has no entries.
 */
@Composable
internal fun LazyItemScope.CarpetaVacia(c: Colores) {
    Text("Carpeta vacía.", color = c.tenue)
}

/**
 * Backup, MCP servers and repo statuses are wrapped in runCatching and fall back to null or empty.
 * The detail and memory calls are not wrapped, so if proyecto() throws, the MCP, repo and memory
 * values are left unchanged.
 */
private suspend fun cargarDatosProyecto(
    estado: AppState,
    proyectoId: String,
    memoria: SnapshotStateList<MemoryItem>,
    respaldo: MutableState<BackupInfo?>,
    detalle: MutableState<ProjectDetail?>,
    mcps: MutableState<List<McpServer>>,
    estadosRepos: MutableState<Map<String, RepoStatus>>,
) {
    respaldo.value = runCatching { estado.api.respaldoProyecto(proyectoId) }.getOrNull()
    detalle.value = estado.api.proyecto(proyectoId)
    // Only enabled servers that are global or scoped to this project
    mcps.value = runCatching { estado.api.mcp() }.getOrNull().orEmpty()
        .filter { it.enabled && (it.scope == "global" || it.scopeId == proyectoId) }
    // Statuses are keyed by their dir. If two statuses share a dir, the last one wins.
    estadosRepos.value = runCatching { estado.api.estadoReposProyecto(proyectoId) }.getOrNull()
        .orEmpty().associateBy { it.dir }
    // The list is cleared before memoria() is called. If that call throws, the list stays empty.
    // The same list instance is kept, so composables that read it recompose.
    memoria.clear()
    memoria.addAll(estado.api.memoria(proyectoId))
}

/**
 * Un proyecto: sus repos, sus chats y su configuración (memoria, respaldo, reglas, servidor,
 * IA, migración), con las hojas que abre cada fila.
 */
@Composable
fun PantallaProyecto(estado: AppState, proyectoId: String) {
    val colores = LocalColores.current
    // Keyed on proyectoId, so opening another project starts with fresh, empty data. The sheet
    // flags below have no key and keep their values.
    val memoria = remember(proyectoId) { mutableStateListOf<MemoryItem>() }
    val respaldo = remember(proyectoId) { mutableStateOf<BackupInfo?>(null) }
    val detalle = remember(proyectoId) { mutableStateOf<ProjectDetail?>(null) }
    val mcps = remember(proyectoId) { mutableStateOf<List<McpServer>>(emptyList()) }
    val estadosRepos = remember(proyectoId) { mutableStateOf<Map<String, RepoStatus>>(emptyMap()) }
    // Cada hoja que termina suma uno y los datos se vuelven a cargar.
    val recarga = remember { mutableStateOf(0) }
    val verMemoria = remember { mutableStateOf(false) }
    val hojaRestaurar = remember { mutableStateOf(false) }
    val hojaReglas = remember { mutableStateOf(false) }
    val hojaMover = remember { mutableStateOf(false) }
    val hojaIa = remember { mutableStateOf(false) }
    val hojaMigrar = remember { mutableStateOf(false) }
    val hojaRepos = remember { mutableStateOf(false) }

    // Runs again whenever the project changes or recarga is incremented by a finished sheet.
    LaunchedEffect(proyectoId, recarga.value) {
        estado.lanzar { cargarDatosProyecto(estado, proyectoId, memoria, respaldo, detalle, mcps, estadosRepos) }
    }

    val d = detalle.value
    // Uses the loaded detail name first, then the cached project list, and finally "Proyecto".
    val nombre = d?.project?.name ?: estado.proyectos.firstOrNull { it.id == proyectoId }?.name ?: "Proyecto"
    Column(Modifier.fillMaxSize()) {
        Encabezado(nombre, { estado.atras() })
        // Until the detail arrives, only a loading text is shown. The return leaves just the
        // Column lambda.
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Cargando…", color = colores.tenue)
            }
            return@Column
        }
        // Read once per composition, so every chat row and the card compare against the same
        // instant.
        val ahora = Plataforma.ahora()
        val chatsDelProyecto = d.chats
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ProyectoItemContent returns a function that is invoked with this item scope.
            item { ProyectoItemContent(d, estado, proyectoId, colores, estadosRepos, recarga, hojaRepos)(this) }
            item { Titulo("Chats") }
            if (chatsDelProyecto.isEmpty()) item {
                Text("Aún no hay chats en este proyecto.", color = colores.tenue, fontSize = 13.sp)
            }
            // One row per chat. The index i selects the chat inside ProyectoFilaChatItem.
            items(chatsDelProyecto.size, contentType = ProyectoTipoPorIndice(ProyectoSinTipo, chatsDelProyecto)) { i ->
                ProyectoFilaChatItem(chatsDelProyecto, ahora, estado)(this, i)
            }
            item {
                ProyectoItemTarjeta(
                    memoria, colores, chatsDelProyecto, estado, ahora, d, verMemoria, proyectoId,
                    estadosRepos, respaldo, hojaRestaurar, hojaReglas, hojaMover, mcps, hojaIa, hojaMigrar,
                )(this)
            }
        }
    }

    // The sheets are drawn after the Column and need the loaded project, so nothing opens before
    // the detail exists.
    if (d == null) return
    val p = d.project
    // Incrementing recarga changes a LaunchedEffect key, which triggers a full reload.
    val recargar: () -> Unit = { recarga.value++ }
    if (hojaReglas.value) HojaReglas(estado, p, { hojaReglas.value = false }, recargar)
    if (hojaRestaurar.value) HojaRestaurar(estado, p, respaldo.value, { hojaRestaurar.value = false }, recargar)
    if (hojaMover.value) HojaMover(estado, p, { hojaMover.value = false }, recargar)
    if (hojaIa.value) HojaIaProyecto(estado, p, { hojaIa.value = false }, recargar)
    // HojaMigrar receives only a close callback, so closing it does not reload the screen.
    if (hojaMigrar.value) HojaMigrar(estado, p) { hojaMigrar.value = false }
    // The repos already in the project are passed as a set.
    if (hojaRepos.value) HojaAgregarRepos(
        estado, proyectoId, d.repos.map { it.repo }.toSet(), { hojaRepos.value = false }, recargar,
    )
}

/** Hoja de las reglas de los agentes y la checklist de revisión del proyecto. */
@Composable
internal fun HojaReglas(estado: AppState, p: Project, cerrar: () -> Unit, listo: () -> Unit) {
    val colores = LocalColores.current
    // Not keyed, so the fields take p's values only on first composition and keep the user's edits
    // afterwards.
    val reglas = remember { mutableStateOf(p.reglas.orEmpty()) }
    val verificar = remember { mutableStateOf(p.verificar.orEmpty()) }
    HojaCoder("Reglas y verificación", cerrar) {
        Text("Reglas que siguen los agentes en este proyecto.", color = colores.tenue, fontSize = 13.sp)
        CampoTexto(reglas.value, { reglas.value = it }, "Reglas del proyecto", maxLines = 8)
        Text("Qué revisar antes de dar un trabajo por terminado.", color = colores.tenue, fontSize = 13.sp)
        CampoTexto(verificar.value, { verificar.value = it }, "Checklist de verificación", maxLines = 8)
        BotonPrincipal("Guardar", Modifier.fillMaxWidth()) {
            estado.lanzar { hojaReglasGuardar(estado, p, listo, cerrar, reglas, verificar) }
        }
    }
}

/** Hoja para restaurar el proyecto desde su último respaldo en OMNIA, en el servidor elegido. */
@Composable
internal fun HojaRestaurar(estado: AppState, p: Project, respaldo: BackupInfo?, cerrar: () -> Unit, listo: () -> Unit) {
    val colores = LocalColores.current
    // Starts on the project's current node. A project without one defaults to "local".
    val destino = remember { mutableStateOf(p.nodeId ?: "local") }
    val trabajando = remember { mutableStateOf(false) }
    var servidores by remember { mutableStateOf(emptyList<ServerOpt>()) }
    // Loads the server list once. If the call fails, the list is empty and the destination picker
    // stays hidden.
    LaunchedEffect(Unit) { estado.lanzar { servidores = runCatching { estado.api.servidores() }.getOrElse { emptyList() } } }
    // While a restore is running, the sheet cannot be dismissed.
    HojaCoder("Restaurar respaldo", { if (!trabajando.value) cerrar() }, cerrable = !trabajando.value) {
        respaldo?.ultimo?.let {
            // Integer division rounds down, so 5 000 000 bytes shows as 4 MB.
            Text("Respaldo de ${horaLima(it.fecha)} · ${it.bytes / (1024 * 1024)} MB",
                color = colores.texto, fontSize = 14.sp)
        }
        Text("El workspace del proyecto vuelve a como estaba en ese respaldo.",
            color = colores.tenue, fontSize = 13.sp)
        // Con un solo servidor no hay destino que elegir.
        if (servidores.size > 1) {
            Titulo("Restaurar en")
            Segmentos(
                servidores.filter { it.ok }.map { s -> s.id to (if (s.local) "Principal" else s.name).take(16) },
                destino.value,
            ) { destino.value = it }
        }
        BotonPrincipal(
            if (trabajando.value) "Restaurando…" else "Restaurar", Modifier.fillMaxWidth(),
            habilitado = !trabajando.value,
        ) {
            // Set before launching so the button disables at once. hojaRestaurar resets it in its
            // finally block.
            trabajando.value = true
            estado.lanzar { hojaRestaurar(estado, p.id, { listo(); cerrar() }, destino, trabajando) }
        }
    }
}

/** Hoja para mover el proyecto, con todos sus chats, a otro servidor. */
@Composable
internal fun HojaMover(estado: AppState, p: Project, cerrar: () -> Unit, listo: () -> Unit) {
    val colores = LocalColores.current
    // Starts at the project's current node, which may be null.
    val elegido = remember { mutableStateOf(p.nodeId) }
    val trabajando = remember { mutableStateOf(false) }
    HojaCoder("Servidor del proyecto", { if (!trabajando.value) cerrar() }, cerrable = !trabajando.value) {
        Text("Mueve el proyecto y su workspace a otro servidor.", color = colores.tenue, fontSize = 13.sp)
        SelectorServidor(estado, elegido.value) { elegido.value = it }
        val destino = elegido.value
        BotonPrincipal(
            if (trabajando.value) "Moviendo…" else "Mover", Modifier.fillMaxWidth(),
            habilitado = destino != null && destino != p.nodeId && !trabajando.value,
        ) {
            // Guards against a null destination even though the button is disabled in that case.
            val nodo = destino ?: return@BotonPrincipal
            trabajando.value = true
            estado.lanzar {
                // If moverProyecto throws, the notice, reload and close are skipped, and finally
                // still re-enables the button.
                try {
                    estado.api.moverProyecto(p.id, nodo)
                    estado.avisar("Proyecto movido")
                    listo()
                    cerrar()
                } finally {
                    trabajando.value = false
                }
            }
        }
    }
}
