// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Este archivo: chats y cómo se juega un turno (solo con lo que se le manda), aprobaciones, adjuntos subidos,
// archivos de un chat y la búsqueda.
//
// Un turno: el mensaje queda como evento `user`, el chat pasa a `working` y, tras `pausa`, recibe un evento
// `assistant` que cuenta lo recibido (texto y número de archivos) y vuelve a `idle`; todo se empuja por /ws.
// Un mensaje que empieza con "$ " pide correr ese comando: primero un evento `approval` pendiente y el chat en
// `waiting`, hasta que POST /api/approvals/{id} lo decide (peligroso si contiene "rm " o "sudo "). Stop termina el
// turno. Un mensaje que llega mientras el chat trabaja queda en cola y se juega al terminar el turno.
package pe.seldenex.coder.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.withCharset
import io.ktor.server.routing.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

// --- Cambios de un chat, cada uno empujado por /ws (se llaman con el cerrojo tomado) ---

/** Cambia campos del chat y empuja el chat entero ("chat"). */
internal fun Anfitrion.cambiarChat(id: String, vararg cambios: Pair<String, Any?>) {
    val c = datos.chats[id] ?: return
    datos.chats[id] = c.con(*cambios).con("updatedAt" to ahora())
    empujar("chat", "chat" to datos.vistaChat(datos.chats[id]!!))
}

internal fun Anfitrion.cambiarEstado(id: String, status: String) {
    val c = datos.chats[id] ?: return
    datos.chats[id] = c.con("status" to status, "updatedAt" to ahora())
    empujar("chat_status", "chatId" to id, "status" to status)
}

internal fun Anfitrion.agregarEvento(id: String, ev: JsonObject): JsonObject {
    val lista = datos.eventos.getOrPut(id) { mutableListOf() }
    val e = obj("ts" to ahora()).con(ev).con("seq" to lista.size + 1L)
    lista += e
    empujar("event", "chatId" to id, "ev" to e)
    return e
}

/** Reemplaza un evento por su seq (la app lo reemplaza igual). */
internal fun Anfitrion.reemplazarEvento(id: String, e: JsonObject) {
    datos.eventos[id]!![e.l("seq")!!.toInt() - 1] = e
    empujar("event", "chatId" to id, "ev" to e)
}

/** Crea un chat desde un cuerpo {cli, projectId?, repo?, accountId?, mode?, model?}; sin cuenta, toma una lista de esa CLI. */
internal fun Anfitrion.crearChat(b: JsonObject, titulo: String = "Nuevo chat"): JsonObject {
    val d = datos
    val cli = b.s("cli")?.takeIf { it.isNotBlank() } ?: rechazar(400, "Falta cli")
    if (d.clis.isNotEmpty() && cli !in d.clis) rechazar(400, "CLI desconocida: $cli")
    val proyecto = b.s("projectId")?.let { d.proyectos[it] ?: rechazar(404, "No existe el proyecto") }
    val cuenta = b.s("accountId")?.let { d.cuentas[it] ?: rechazar(404, "No existe la cuenta") }
        ?: d.cuentas.values.firstOrNull { it.s("platform") == cli && it.s("status") == "ready" }
    val id = d.nuevoId("c"); val t = ahora()
    d.chats[id] = obj("id" to id, "title" to titulo, "cli" to cli, "model" to (b.s("model") ?: "default"), "mode" to (b.s("mode") ?: "default"),
        "status" to "idle", "contextPct" to 0, "hasSession" to false, "accountId" to cuenta?.s("id"), "projectId" to proyecto?.s("id"),
        "repo" to b.s("repo"), "lastText" to "", "updatedAt" to t, "createdAt" to t)
    d.eventos[id] = mutableListOf()
    return d.vistaChat(d.chats[id]!!).also { empujar("chat", "chat" to it) }
}

/** Un mensaje al chat: se juega ya o queda en cola si el chat está ocupado. */
internal fun Anfitrion.mensaje(id: String, texto: String, subidas: List<String>): JsonObject {
    val d = datos
    val c = d.chats[id] ?: rechazar(404, "No existe el chat")
    if (texto.isBlank() && subidas.isEmpty()) rechazar(400, "Mensaje vacío")
    val adjuntos = subidas.map { d.subidas[it]?.info ?: rechazar(400, "No existe el adjunto $it") }
    d.adjuntosChat.getOrPut(id) { mutableListOf() } += subidas
    val ocupado = c.s("status") == "working" || c.s("status") == "waiting"
    val ev = agregarEvento(id, obj("kind" to "user", "text" to texto, "attachments" to adjuntos, "queued" to ocupado))
    if (ocupado) {
        d.colas.getOrPut(id) { ArrayDeque() } += ev.l("seq")!!
        cambiarChat(id)
        return obj("ok" to true, "queued" to true)
    }
    turno(id, ev)
    return ok
}

private fun Anfitrion.turno(id: String, ev: JsonObject) {
    val d = datos
    val texto = ev.s("text") ?: ""
    val c = d.chats[id]!!
    cambiarChat(id, "lastText" to texto, "lastKind" to "user", "hasSession" to true,
        "title" to if (c.s("title") == "Nuevo chat" && texto.isNotBlank()) texto.lines().first().take(40) else c.s("title"))
    if (d.estados[id]?.s("objetivo").isNullOrBlank() && texto.isNotBlank()) {
        d.estados[id] = obj("objetivo" to texto.take(200), "updatedAt" to ahora())
        empujar("state", "chatId" to id, "state" to d.estados[id])
    }
    cambiarEstado(id, "working")
    val comando = if (texto.startsWith("$ ")) texto.removePrefix("$ ").trim() else null
    val n = ev.lista("attachments").size
    val recibido = (if (texto.isBlank()) "Recibí" else "Recibí: «$texto»") +
        (if (n == 0) "" else (if (texto.isBlank()) " " else " y ") + (if (n == 1) "1 archivo" else "$n archivos") +
            ": " + ev.objetos("attachments").joinToString { it.s("name").orEmpty() })
    turnos[id] = alcance.launch {
        delay(pausa)
        cerrojo.withLock {
            when {
                comando == null -> responder(id, recibido)
                "Bash" in d.siempre[id].orEmpty() -> responder(id, "Permitido: `$comando`.")
                else -> {
                    agregarEvento(id, obj("kind" to "approval", "id" to d.nuevoId("ap"), "tool" to "Bash", "summary" to comando,
                        "status" to "pending", "danger" to ("rm " in "$comando " || "sudo " in "$comando ")))
                    cambiarEstado(id, "waiting")
                }
            }
        }
    }
}

private fun Anfitrion.responder(id: String, texto: String) {
    agregarEvento(id, obj("kind" to "assistant", "text" to texto))
    cambiarChat(id, "lastText" to texto, "lastKind" to "assistant")
    terminarTurno(id, "ok", texto)
}

/** Fin del turno: el chat vuelve a `idle`, su corrida programada (si la hay) termina y sigue el próximo en cola. */
private fun Anfitrion.terminarTurno(id: String, estado: String, resumen: String) {
    val d = datos
    turnos.remove(id)
    cambiarEstado(id, "idle")
    for ((pid, p) in d.programados.toList()) {
        val corridas = p.objetos("corridas")
        if (corridas.none { it.s("chatId") == id && it.s("estado") == "corriendo" }) continue
        d.programados[pid] = p.con("ultimoEstado" to estado, "corridas" to corridas.map {
            if (it.s("chatId") == id && it.s("estado") == "corriendo") it.con("estado" to estado, "fin" to ahora(), "resumen" to resumen) else it
        })
    }
    d.colas[id]?.removeFirstOrNull()?.let { seq ->
        val e = d.eventos[id]!![seq.toInt() - 1].con("queued" to false)
        reemplazarEvento(id, e)
        turno(id, e)
    }
}

internal fun Anfitrion.rutasChats(r: Route) = with(r) {
    val d = datos
    fun chat(id: String) = d.chats[id] ?: rechazar(404, "No existe el chat")

    api(Get, "/api/chats") { d.chats.values.sortedByDescending { it.l("updatedAt") }.map(d::vistaChat) }
    api(Post, "/api/chats") { crearChat(cuerpo) }
    api(Get, "/api/chats/{id}") {
        val c = chat(p("id")); val desde = q("after")?.toLongOrNull() ?: 0
        val evs = d.eventos[p("id")].orEmpty()
        obj("chat" to d.vistaChat(c), "events" to evs.filter { it.l("seq")!! > desde }, "state" to (d.estados[p("id")] ?: obj()),
            "pendingApprovals" to evs.filter { it.s("kind") == "approval" && it.s("status") == "pending" }.map {
                obj("id" to it.s("id"), "tool" to it.s("tool"), "summary" to it.s("summary"), "danger" to if (it.b("danger") == true) 1 else 0)
            })
    }
    api(Patch, "/api/chats/{id}") {
        chat(p("id"))
        val cambios = cuerpo.filterKeys { it in setOf("title", "mode", "model", "effort") }.toMutableMap()
        // effort "" es "Normal": sin esfuerzo elegido.
        if (cuerpo.s("effort") == "") cambios["effort"] = js(null)
        cambiarChat(p("id"), *cambios.map { it.key to it.value }.toTypedArray())
        d.vistaChat(d.chats[p("id")]!!)
    }
    api(Delete, "/api/chats/{id}") {
        val id = p("id"); chat(id)
        turnos.remove(id)?.cancel()
        d.chats.remove(id); d.eventos.remove(id); d.estados.remove(id); d.colas.remove(id); d.adjuntosChat.remove(id)
        empujar("chat_deleted", "chatId" to id)
        ok
    }
    api(Post, "/api/chats/{id}/messages") { mensaje(p("id"), cuerpo.s("text") ?: "", cuerpo.textos("uploads")) }
    api(Post, "/api/chats/{id}/stop") {
        val id = p("id"); val c = chat(id)
        turnos.remove(id)?.cancel()
        if (c.s("status") == "working" || c.s("status") == "waiting") {
            d.eventos[id].orEmpty().filter { it.s("kind") == "approval" && it.s("status") == "pending" }
                .forEach { reemplazarEvento(id, it.con("status" to "expired")) }
            agregarEvento(id, obj("kind" to "system", "text" to "Detenido."))
            terminarTurno(id, "error", "Detenido.")
        }
        ok
    }
    api(Post, "/api/chats/{id}/relevo") {
        val id = p("id"); val c = chat(id)
        val cli = cuerpo.s("cli") ?: c.s("cli")!!
        val cuenta = cuerpo.s("accountId")?.let { d.cuentas[it] ?: rechazar(404, "No existe la cuenta") }
            ?: d.cuentas.values.firstOrNull { it.s("platform") == cli && it.s("status") == "ready" && it.s("id") != c.s("accountId") }
            ?: rechazar(409, "No hay otra cuenta lista de $cli")
        agregarEvento(id, obj("kind" to "system", "relevo" to true,
            "text" to "Relevo (${cuerpo.s("reason") ?: "manual"}): sigue ${cuenta.s("label")}"))
        cambiarChat(id, "cli" to cli, "accountId" to cuenta.s("id"), "hasSession" to (cuerpo.b("keepSession") == true))
        d.vistaChat(d.chats[id]!!)
    }
    api(Post, "/api/approvals/{id}") {
        val decision = pide("decision")
        if (decision !in setOf("allow", "deny", "always")) rechazar(400, "Decisión inválida: $decision")
        val (chatId, ev) = d.eventos.firstNotNullOfOrNull { (c, l) ->
            l.firstOrNull { it.s("kind") == "approval" && it.s("id") == p("id") }?.let { c to it }
        } ?: rechazar(404, "No existe la solicitud")
        if (ev.s("status") != "pending") rechazar(409, "La solicitud ya se decidió")
        reemplazarEvento(chatId, ev.con("status" to if (decision == "deny") "denied" else "allowed"))
        if (decision == "always") d.siempre.getOrPut(chatId) { mutableSetOf() } += ev.s("tool")!!
        cambiarEstado(chatId, "working")
        turnos[chatId] = alcance.launch {
            delay(pausa)
            cerrojo.withLock { responder(chatId, (if (decision == "deny") "Rechazado: `" else "Permitido: `") + ev.s("summary") + "`.") }
        }
        ok
    }
    api(Get, "/api/chats/{id}/state") { chat(p("id")); d.estados[p("id")] ?: obj() }

    // --- Archivos de un chat: los del espacio de su proyecto, las carpetas de sus repos y sus adjuntos ---
    fun arbol(c: JsonObject): Map<String, ByteArray> =
        c.s("projectId")?.let { d.archivos[it] }.orEmpty() +
            d.adjuntosChat[c.s("id")!!].orEmpty().mapNotNull { d.subidas[it] }.associate { "adjuntos/" + it.info.s("name") to it.bytes }
    api(Get, "/api/chats/{id}/files") {
        val c = chat(p("id")); val ruta = (q("path") ?: "").trim('/')
        val pref = if (ruta.isEmpty()) "" else "$ruta/"
        val mtime = d.inicio / 1000.0
        val entradas = arbol(c).filterKeys { it.startsWith(pref) }.entries.groupBy { it.key.removePrefix(pref).substringBefore('/') }
            .map { (nombre, es) ->
                val dir = es.any { '/' in it.key.removePrefix(pref) }
                obj("name" to nombre, "dir" to dir, "size" to if (dir) 0 else es.first().value.size, "mtime" to mtime)
            }.toMutableList()
        val dirsRepos = c.s("projectId")?.let { d.repos[it] }.orEmpty().map { it.s("dir")!! }
        if (ruta.isEmpty()) dirsRepos.filter { n -> entradas.none { it.s("name") == n } }
            .forEach { entradas += obj("name" to it, "dir" to true, "size" to 0, "mtime" to mtime) }
        if (entradas.isEmpty() && ruta.isNotEmpty() && ruta !in dirsRepos) rechazar(404, "No existe $ruta")
        entradas.sortedWith(compareBy({ it.b("dir") != true }, { it.s("name") }))
    }
    api(Get, "/api/chats/{id}/file") {
        val b = arbol(chat(p("id")))[(q("path") ?: "").trim('/')] ?: rechazar(404, "No existe el archivo")
        Crudo(b, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
    }

    // --- Adjuntos: multipart con una parte por archivo; se guardan y se sirven de vuelta ---
    api(Post, "/api/uploads") {
        val limite = call.request.headers["Content-Type"]?.let { ContentType.parse(it).parameter("boundary") }
            ?: rechazar(400, "Se espera multipart/form-data")
        String(bytes, Charsets.ISO_8859_1).split("--$limite").drop(1).filter { !it.startsWith("--") }.map { parte ->
            val cabecera = String(parte.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            val contenido = parte.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val nombre = Regex("filename=\"?([^\"\\r\\n]*)").find(cabecera)?.groupValues?.get(1) ?: "archivo"
            val mime = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(cabecera)?.groupValues?.get(1)?.trim()
            val id = d.nuevoId("u")
            obj("id" to id, "name" to nombre, "mime" to mime, "size" to contenido.size).also { d.subidas[id] = Subida(it, contenido) }
        }
    }
    api(Get, "/api/uploads/{id}") {
        val s = d.subidas[p("id")] ?: rechazar(404, "No existe el adjunto")
        Crudo(s.bytes, s.info.s("mime")?.let { runCatching { ContentType.parse(it) }.getOrNull() } ?: ContentType.Application.OctetStream)
    }

    api(Get, "/api/search") {
        val t = q("q")?.trim().orEmpty()
        val chats = if (t.isEmpty()) emptyList() else d.chats.values.mapNotNull { c ->
            val textos = listOf(c.s("title")) + d.eventos[c.s("id")!!].orEmpty().map { it.s("text") }
            textos.firstOrNull { it?.contains(t, true) == true }?.let {
                obj("id" to c.s("id"), "title" to c.s("title"), "cli" to c.s("cli"), "projectId" to c.s("projectId"), "fragmento" to it.take(160))
            }
        }
        val memoria = if (t.isEmpty()) emptyList() else d.memoria.flatMap { (pid, l) ->
            l.filter { "${it.s("clave")} ${it.s("texto")}".contains(t, true) }.map {
                obj("id" to it.s("id"), "clave" to it.s("clave"), "tipo" to (it.s("tipo") ?: "nota"), "texto" to it.s("texto"),
                    "scopeId" to pid, "proyecto" to d.proyectos[pid]?.s("name"))
            }
        }
        obj("chats" to chats, "memoria" to memoria)
    }
}
