/*
 * Composable pickers for choosing repositories and servers, plus a sheet that adds repos to an
 * existing project. SelectorRepos loads the repo list once through estado.api, filters it by the
 * typed text and toggles names in a list the caller owns, using alternar. FilaRepo draws each repo
 * row for both SelectorRepos and SelectorReposItem. SelectorServidor and ElegirServidorCuenta each
 * fetch the servers once and report the choice through a callback, where null means automatic or
 * the principal server. HojaAgregarRepos wraps SelectorRepos with a submit button guarded by an
 * enviando flag.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.RepoInfo
import pe.seldenex.coder.data.ServerOpt

/**
 * elegidos is changed in place, so the caller sees every toggle. Repos in excluidos are hidden
 * from the list, and the manual row is not offered for them once the list has loaded. While the
 * list is loading or failed, the manual row is offered for any matching text.
 */
@Composable
fun SelectorRepos(
    estado: AppState,
    elegidos: MutableList<String>,
    varios: Boolean = true,
    excluidos: Set<String> = emptySet(),
) {
    val c = LocalColores.current
    // repos stays null both while loading and after a failure, and sinConexion tells those two
    // cases apart.
    var texto by remember { mutableStateOf("") }
    var repos by remember { mutableStateOf<List<RepoInfo>?>(null) }
    var sinConexion by remember { mutableStateOf(false) }

    // The fetch runs once when the composable enters composition. Any exception sets sinConexion
    // and leaves repos null, which selects the "Conecta OMNIA" hint below.
    LaunchedEffect(Unit) {
        try {
            repos = estado.api.reposOmnia()
        } catch (_: Exception) {
            sinConexion = true
        }
    }

    // The trimmed text is used both for matching and as the manually added name, so "  a/b " is
    // stored as "a/b".
    val q = texto.trim()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CampoTexto(
            texto,
            { texto = it },
            "Buscar o escribir owner/repo",
            maxLines = 1,
        )

        // Entrada directa: ofrece el texto como repo si no está en la lista.
        if (q.matches(Regex("^[\\w.-]+/[\\w.-]+$")) || q.startsWith("https://")) {
            val yaEsta = repos.orEmpty().any { it.fullName.equals(q, ignoreCase = true) }
            if (!yaEsta) {
                FilaRepo(q, "Agregar a mano", false, q in elegidos) { alternar(elegidos, varios, q) }
            }
        }

        if (repos != null) {
            // A blank query keeps every non-excluded repo. The cap of 40 applies after filtering,
            // so the first 40 matches are kept in the order the API returned them.
            val filtrados = repos!!.filter {
                it.fullName !in excluidos &&
                    (q.isBlank() || it.fullName.contains(q, ignoreCase = true))
            }.take(40)
            Tarjeta(Modifier.fillMaxWidth()) {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                    // Lazy item keys must be unique, so each fullName may appear only once in the
                    // filtered list.
                    items(filtrados, key = { it.fullName }) { r ->
                        FilaRepo(r.fullName, r.description, r.private, r.fullName in elegidos) {
                            alternar(elegidos, varios, r.fullName)
                        }
                    }
                }
            }
            // The card is still drawn when nothing matches, with this message below it.
            if (filtrados.isEmpty()) {
                Text("No hay repos que coincidan.", color = c.tenue, fontSize = 13.sp)
            }
        } else if (sinConexion) {
            Text(
                "Conecta OMNIA Git en Uso y ajustes → OMNIA para ver tus repos. También puedes escribir owner/repo.",
                color = c.tenue,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        } else {
            Text("Cargando tus repos…", color = c.tenue, fontSize = 13.sp)
        }

        // In single mode, alternar keeps at most one entry, so first() is the only chosen repo.
        if (elegidos.isNotEmpty()) {
            Text(
                if (varios) "${elegidos.size} repo(s): cada uno va en /work/<nombre>"
                else "Repo: ${elegidos.first()}",
                color = c.tenue,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Toggles a name in or out of the list. With varios false and the list ["a/b"], tapping "c/d"
 * clears the list and then adds, giving ["c/d"]. Tapping "c/d" again removes it, leaving [].
 */
private fun alternar(lista: MutableList<String>, varios: Boolean, nombre: String) {
    if (nombre in lista) lista.remove(nombre) else {
        if (!varios) lista.clear()
        lista.add(nombre)
    }
}

/**
 * Selection shows as a tinted background and a filled check circle. A lock marks private repos,
 * and a blank detail line is left out.
 */
@Composable
private fun FilaRepo(nombre: String, detalle: String, privado: Boolean, sel: Boolean, onClick: () -> Unit) {
    val c = LocalColores.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (sel) c.acentoSuave else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name ellipsize without pushing the lock
                // icon off the row, while a short name leaves the lock right after it.
                Text(
                    nombre,
                    color = c.texto,
                    fontSize = 14.sp,
                    fontFamily = FuenteCodigo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (privado) {
                    Icon(Icons.Default.Lock, null, tint = c.tenue, modifier = Modifier.padding(start = 6.dp).size(12.dp))
                }
            }
            if (detalle.isNotBlank()) {
                Text(detalle, color = c.tenue, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (sel) c.texto else c.superficie2),
            contentAlignment = Alignment.Center,
        ) {
            if (sel) Icon(Icons.Default.Check, null, tint = c.fondo, modifier = Modifier.size(14.dp))
        }
    }
}

/** Fila de repo de la lista lazy de SelectorRepos; al tocarla alterna su seleccion. */
@Composable
internal fun LazyItemScope.SelectorReposItem(
  index: Int,
  items: List<RepoInfo>,
  elegidos: MutableList<String>,
  varios: Boolean,
) {
  // index must lie within items, and toggling goes through the same alternar as SelectorRepos, so
  // single and multiple mode behave alike.
  val repo = items[index]
  FilaRepo(
    nombre = repo.fullName,
    detalle = repo.description,
    privado = repo.`private`,
    sel = repo.fullName in elegidos,
    onClick = { alternar(elegidos, varios, repo.fullName) },
  )
}

// ── Selector de servidor (solo si hay más de uno) ──────────────────────────
//
// El servidor se elige por proyecto: todos los chats del proyecto corren ahí.
// "Automático" deja que Coder elija (el extra con más RAM libre).

@Composable
fun SelectorServidor(
    estado: AppState,
    elegido: String?,
    cambiar: (String?) -> Unit,
) {
    val c = LocalColores.current
    // The list starts empty and any fetch error keeps it empty, so the selector stays hidden until
    // at least two servers arrive.
    var servidores by remember { mutableStateOf(emptyList<ServerOpt>()) }
    LaunchedEffect(Unit) { servidores = runCatching { estado.api.servidores() }.getOrElse { emptyList() } }
    // Con menos de dos servidores no hay nada que elegir.
    if (servidores.size < 2) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Titulo("Servidor")
        // "auto" always comes first. Servers that are not ok are dropped here, although the size
        // check above counted them. The local server is labeled "Principal", and other names are
        // cut to 16 characters.
        val opciones = listOf("auto" to "Automático") +
            servidores.filter { it.ok }.map { s ->
                s.id to (if (s.local) "Principal" else s.name).take(16)
            }
        // null is shown as the "auto" segment, and picking "auto" reports null back, so callers
        // never receive the string "auto".
        Segmentos(opciones, elegido ?: "auto") { cambiar(if (it == "auto") null else it) }
        Text(
            if (elegido == null) "Coder elige el servidor extra con más RAM libre; el principal solo si no hay otro."
            else "El proyecto y todos sus chats corren en ese servidor.",
            color = c.tenue,
            fontSize = 12.sp,
        )
    }
}

// ── Hoja: agregar repos a un proyecto ya existente ──────────────────────────

@Composable
fun HojaAgregarRepos(
    estado: AppState,
    proyectoId: String,
    ya: Set<String>,
    cerrar: () -> Unit,
    listo: () -> Unit,
) {
    // A snapshot state list, so in-place changes made by SelectorRepos recompose the button label
    // and its enabled state.
    val elegidos = remember { mutableStateListOf<String>() }
    val enviando = remember { mutableStateOf(false) }
    // Closing is blocked while a request is in flight.
    HojaCoder("Agregar repos", cerrar = { if (!enviando.value) cerrar() }, cerrable = !enviando.value) {
        // Repos already in the project are passed as excluidos, so they are hidden from the list.
        SelectorRepos(estado, elegidos, true, ya)
        // With 3 chosen the label reads "Agregar 3 repos", and with one it reads "Agregar repo".
        // The button is disabled when nothing is chosen or while a request is running.
        BotonPrincipal(
            if (enviando.value) "Agregando…" else "Agregar ${if (elegidos.size > 1) "${elegidos.size} repos" else "repo"}",
            habilitado = elegidos.isNotEmpty() && !enviando.value,
            alTocar = {
                enviando.value = true
                // agregarReposProyecto deja enviando en false al terminar, con o sin error.
                estado.lanzar { agregarReposProyecto(elegidos, estado, proyectoId, listo, cerrar, enviando) }
            },
        )
    }
}

// ── Selector de servidor en la alta de cuentas ─────────────────────────────
//
// La cuenta inicia sesión desde ese servidor y sus chats corren ahí. Sin elegido
// se marca el principal; con autoElegir se preselecciona el extra disponible con
// más RAM libre, si existe alguno.
@Composable
fun ElegirServidorCuenta(
    estado: AppState,
    elegido: String?,
    actual: String? = null,
    autoElegir: Boolean = actual == null,
    cambiar: (String?) -> Unit,
) {
    val c = LocalColores.current
    // null means the servers are still loading. After the fetch, it always holds a list, possibly
    // empty.
    var servidores by remember { mutableStateOf<List<ServerOpt>?>(null) }

    // A failed fetch yields an empty list, which shows the "Solo está el servidor principal."
    // text.
    LaunchedEffect(Unit) {
        val lista = runCatching { estado.api.servidores() }.getOrElse { emptyList() }
        servidores = lista
        // elegido is read as it was when the effect started. Candidates are extra servers that are
        // ok, whose imagen is not false (null passes), and that have fewer cuentas than maxCuentas
        // (default 3). Among them, the one with the most libreGb wins, with null counted as 0.0.
        // If none qualify, cambiar is not called.
        if (autoElegir && elegido == null) {
            lista.filter { !it.local && it.ok && it.imagen != false && (it.cuentas ?: 0) < (it.maxCuentas ?: 3) }
                .maxByOrNull { it.libreGb ?: 0.0 }
                ?.let { cambiar(it.id) }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Titulo("Servidor de la cuenta")
        val lista = servidores
        if (lista == null) {
            Text("Cargando servidores…", color = c.tenue, fontSize = 13.sp)
        } else if (lista.size < 2) {
            Text("Solo está el servidor principal.", color = c.tenue, fontSize = 13.sp)
        } else {
            Tarjeta(Modifier.fillMaxWidth()) {
                Column {
                    lista.forEachIndexed { i, s ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))
                        val max = s.maxCuentas ?: 3
                        // The account's current server does not count the account itself. With
                        // cuentas 3, max 3 and actual equal to this id, usadas is 2, so the server
                        // is not full.
                        val usadas = (s.cuentas ?: 0) - (if (actual != null && actual == s.id) 1 else 0)
                        // The local server is never marked full, whatever its count.
                        val lleno = !s.local && usadas >= max
                        // Un servidor extra sin la imagen de los agentes todavía no se puede elegir.
                        val instalando = !s.local && s.imagen == false
                        val disponible = s.ok && !lleno && !instalando
                        // A null elegido selects the row whose id is the string "local".
                        val sel = (elegido ?: "local") == s.id
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(if (sel) c.acentoSuave else Color.Transparent)
                                .clickable(enabled = disponible) { cambiar(if (s.local) null else s.id) }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The dot uses c.ok when the server is available, c.espera when it is
                            // reachable but full or installing, and c.error when it is offline.
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            disponible -> c.ok
                                            s.ok -> c.espera
                                            else -> c.error
                                        },
                                    ),
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    if (s.local) "Principal" else s.name,
                                    color = if (disponible) c.texto else c.tenue,
                                    fontSize = 15.sp,
                                )
                                // The free space is truncated to one decimal: 12.37 becomes 123.7,
                                // then 123, then 12.3 GB. A null libreGb drops that part through
                                // listOfNotNull.
                                Text(
                                    when {
                                        !s.ok -> "Sin conexión"
                                        instalando -> "Preparando la imagen de los agentes"
                                        s.local -> "$usadas cuenta(s) · aquí inició sesión si no elegiste otro"
                                        else -> listOfNotNull(
                                            "$usadas/$max cuentas" + if (lleno) " · lleno" else "",
                                            s.libreGb?.let { gb ->
                                                "${(gb * 10).toInt() / 10.0} GB libres"
                                            },
                                        ).joinToString(" · ")
                                    },
                                    color = if (lleno) c.esperaTexto else c.tenue,
                                    fontSize = 12.sp,
                                )
                            }
                            if (sel) {
                                Icon(
                                    Icons.Default.Check,
                                    null,
                                    tint = c.texto,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
        Text(
            "La cuenta inicia sesión desde ese servidor y sus chats corren allí, para no pasar el límite de cuentas por servidor.",
            color = c.tenue,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
