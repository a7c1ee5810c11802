// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Este archivo: proyectos con sus repos, memoria, migraciones, IA y respaldos; servidores (nodos) y OMNIA.
package pe.seldenex.coder.stubs

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonObject

/**
 * Registers HTTP routes for projects, their repos, memory, migrations, AI settings and backups,
 * plus server nodes and OMNIA settings, all backed by the collections held in `datos`. The local
 * helpers look up a project or node by id and reject with 404 when it is absent, so handlers call
 * them first to validate before reading or writing related maps. Updated records are built with
 * `con` and stored back under the same key or list index. Repo status, pull and backup runs do no
 * git or file work: they report fixed values such as `clonado` true and zero pending commits,
 * store timestamps, or sum the sizes in `archivos`. OMNIA tokens are kept only as booleans saying
 * whether a non-blank token was given.
 */
internal fun Anfitrion.rutasProyectos(r: Route) = with(r) {
    val d = datos
    fun proyecto(id: String) = d.proyectos[id] ?: rechazar(404, "No existe el proyecto")
    fun nodo(id: String) = d.nodos.firstOrNull { it.s("id") == id } ?: rechazar(404, "No existe el servidor $id")
    fun cuentasEn(nodo: JsonObject) = d.cuentas.values.count { (it.s("nodeId") ?: "local") == nodo.s("id") }

    api(Get, "/api/projects") { d.proyectos.values.map(d::vistaProyecto) }
    api(Post, "/api/projects") {
        val nombre = pide("name").trim()
        if (d.proyectos.values.any { it.s("name").equals(nombre, true) }) rechazar(409, "Ya existe el proyecto $nombre")
        val nodo = cuerpo.s("nodeId")?.also { nodo(it) } ?: "local"
        val repos = cuerpo.textos("repos").filter { it.isNotBlank() }
        val id = d.nuevoId("p")
        d.proyectos[id] = obj("id" to id, "name" to nombre, "repo" to repos.firstOrNull(), "reglas" to cuerpo.s("reglas"), "node_id" to nodo)
        d.repos[id] = repos.map { d.refRepo(it, null) }.toMutableList()
        d.vistaProyecto(d.proyectos[id]!!)
    }
    api(Patch, "/api/projects/{id}") {
        d.proyectos[p("id")] = proyecto(p("id")).con(cuerpo.filterKeys { it == "reglas" || it == "verificar" })
        d.vistaProyecto(d.proyectos[p("id")]!!)
    }
    api(Get, "/api/projects/{id}") {
        val id = p("id"); val pr = proyecto(id)
        val chats = d.chats.values.filter { it.s("projectId") == id }.sortedByDescending { it.l("updatedAt") }
        // El resumen es el estado de la tarea del chat más reciente que tenga uno.
        val resumen = chats.firstOrNull { d.estados[it.s("id")] != null }?.let { c ->
            val st = d.estados[c.s("id")]!!
            obj("chatId" to c.s("id"), "chatTitle" to c.s("title"), "objetivo" to (st.s("objetivo") ?: ""), "hecho" to st.lista("hecho"),
                "pendiente" to st.lista("pendiente"), "preguntas" to st.lista("preguntas"), "updatedAt" to st.l("updatedAt"))
        }
        obj("project" to d.vistaProyecto(pr), "chats" to chats.map(d::vistaChat), "resume" to resumen,
            "memoryCount" to d.memoria[id].orEmpty().size, "repos" to d.repos[id].orEmpty().map(d::vistaRepo))
    }

    // --- Repos de un proyecto ---
    api(Post, "/api/projects/{id}/repos") {
        proyecto(p("id"))
        val repo = pide("repo").trim()
        if (!Regex("^[\\w.-]+/[\\w.-]+$").matches(repo) && !repo.startsWith("https://")) rechazar(400, "Repo inválido: $repo")
        val ref = d.refRepo(repo, cuerpo.s("branch"))
        val lista = d.repos.getOrPut(p("id")) { mutableListOf() }
        if (lista.any { it.s("dir") == ref.s("dir") }) rechazar(409, "Ya hay una carpeta ${ref.s("dir")}")
        lista += ref
        obj("ok" to true, "dir" to ref.s("dir"))
    }
    api(Delete, "/api/projects/{id}/repos/{dir}") {
        proyecto(p("id"))
        if (d.repos[p("id")]?.removeIf { it.s("dir") == p("dir") } != true) rechazar(404, "No existe el repo ${p("dir")}")
        ok
    }
    api(Get, "/api/projects/{id}/repos/status") {
        proyecto(p("id"))
        d.repos[p("id")].orEmpty().map {
            obj("repo" to it.s("repo"), "dir" to it.s("dir"), "ramaPedida" to it.s("rama"), "clonado" to true, "rama" to (it.s("rama") ?: "main"),
                "sinCommit" to 0, "sinSubir" to 0, "ultimo" to it.l("traido")?.let { "Traído del remoto" })
        }
    }
    api(Post, "/api/projects/{id}/repos/pull") {
        proyecto(p("id"))
        val t = ahora()
        d.repos[p("id")]?.replaceAll { it.con("traido" to t) }
        obj("ok" to true, "repos" to d.repos[p("id")].orEmpty().size)
    }
    api(Post, "/api/projects/{id}/move") {
        val pr = proyecto(p("id")); val n = pide("nodeId"); nodo(n)
        d.proyectos[p("id")] = pr.con("node_id" to n)
        obj("ok" to true, "nodeId" to n)
    }
    api(Put, "/api/projects/{id}/ia") {
        val pr = proyecto(p("id"))
        // "" en cli y accountId es "automático".
        val cuenta = cuerpo.s("accountId")?.takeIf { it.isNotBlank() }?.also { if (it !in d.cuentas) rechazar(404, "No existe la cuenta") }
        d.proyectos[p("id")] = pr.con("ia" to cuerpo.s("cli")?.takeIf { it.isNotBlank() }, "cuenta_id" to cuenta)
        d.vistaProyecto(d.proyectos[p("id")]!!)
    }

    // --- Memoria ---
    api(Get, "/api/projects/{id}/memory") { proyecto(p("id")); d.memoria[p("id")].orEmpty() }
    api(Delete, "/api/projects/{id}/memory/{mem}") {
        if (d.memoria[p("id")]?.removeIf { it.s("id") == p("mem") } != true) rechazar(404, "No existe ese recuerdo")
        ok
    }

    // --- Migraciones: un acceso temporal para traer el proyecto desde otra máquina ---
    api(Get, "/api/projects/{id}/migracion") { proyecto(p("id")); d.migraciones[p("id")].orEmpty().sortedByDescending { it.l("createdAt") } }
    api(Post, "/api/projects/{id}/migracion") {
        val pr = proyecto(p("id"))
        val id = d.nuevoId("mg"); val t = ahora(); val expira = t + 48 * 3600_000L
        val token = "mig-" + java.util.UUID.randomUUID()
        val enlace = "$url/migrar/$id"
        d.migraciones.getOrPut(p("id")) { mutableListOf() } += obj("id" to id, "estado" to "abierta", "expira" to expira, "secciones" to emptyList<String>(), "createdAt" to t)
        obj("id" to id, "expira" to expira, "url" to enlace, "token" to token,
            "config" to obj("mcpServers" to obj("coder" to obj("type" to "http", "url" to enlace, "headers" to obj("Authorization" to "Bearer $token")))).toString(),
            "claudeCode" to "claude mcp add --transport http coder $enlace --header \"Authorization: Bearer $token\"",
            "instruccion" to "Conecta el MCP \"coder\" y sigue sus pasos para migrar ${pr.s("name")}.")
    }
    api(Delete, "/api/migraciones/{id}") {
        val (pid, m) = d.migraciones.firstNotNullOfOrNull { (pid, l) -> l.firstOrNull { it.s("id") == p("id") }?.let { pid to it } }
            ?: rechazar(404, "No existe la migración")
        d.migraciones[pid]!!.replaceAll { if (it === m) m.con("estado" to "revocada") else it }
        ok
    }

    // --- Respaldos ---
    api(Get, "/api/projects/{id}/backup") { proyecto(p("id")); d.respaldos[p("id")] ?: obj("activo" to false) }
    api(Post, "/api/projects/{id}/restore") {
        val pr = proyecto(p("id"))
        val ultimo = d.respaldos[p("id")]?.o("ultimo") ?: rechazar(404, "El proyecto no tiene respaldo")
        val destino = cuerpo.s("nodeId") ?: pr.s("node_id") ?: "local"
        nodo(destino)
        d.proyectos[p("id")] = pr.con("node_id" to destino)
        obj("nodeId" to destino, "desde" to ultimo.l("fecha"), "remoto" to (destino != ultimo.s("nodo")))
    }
    api(Get, "/api/backups") { d.respaldoGeneral }
    api(Post, "/api/backups/run") {
        val t = ahora()
        for ((id, pr) in d.proyectos) d.respaldos[id] = obj("activo" to true,
            "ultimo" to obj("fecha" to t, "bytes" to d.archivos[id].orEmpty().values.sumOf { it.size }, "nodo" to (pr.s("node_id") ?: "local")))
        d.respaldoGeneral = obj("activo" to true, "ultimo" to obj("fecha" to t, "bytes" to d.archivos.values.sumOf { m -> m.values.sumOf { it.size } }, "nodo" to "local"))
        ok
    }

    // --- Servidores (nodos) ---
    api(Get, "/api/servers") {
        d.nodos.filter { it.b("enabled") != false }.map {
            obj("id" to it.s("id"), "name" to it.s("name"), "ok" to it.b("ok"), "local" to it.b("local"), "runners" to it.i("runners"),
                "maxRunners" to it.i("maxRunners"), "memGb" to it.i("memGb"), "libreGb" to it.d("libreGb"), "cuentas" to cuentasEn(it),
                "maxCuentas" to it.i("maxCuentas"), "imagen" to it.b("imagen"))
        }
    }
    api(Get, "/api/nodes") { obj("nodes" to d.nodos.map { it.con("cuentas" to cuentasEn(it)) }, "sshKey" to d.sshKey) }
    api(Patch, "/api/nodes/{id}") {
        val n = nodo(p("id"))
        d.nodos[d.nodos.indexOf(n)] = n.con("enabled" to (cuerpo.b("enabled") ?: n.b("enabled")))
        ok
    }

    // --- OMNIA: los tokens no se devuelven, solo si están ---
    api(Get, "/api/omnia") { d.omnia }
    api(Put, "/api/omnia") {
        cuerpo.s("mcpToken")?.let { d.omnia = d.omnia.con("mcp" to it.isNotBlank()) }
        cuerpo.s("gitToken")?.let { d.omnia = d.omnia.con("git" to it.isNotBlank()) }
        d.omnia
    }
    api(Get, "/api/omnia/repos") {
        if (d.omnia.b("git") != true) rechazar(409, "Falta el token de git de OMNIA")
        d.reposOmnia
    }
}
