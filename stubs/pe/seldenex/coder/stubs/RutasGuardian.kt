// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Este archivo: bolsas de tokens, webhooks (y el POST a su url, que archiva un reporte), avisos del guardián,
// entregables, tareas programadas, reportes y el Portero de OMNIA.
package pe.seldenex.coder.stubs

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private const val MIN = 60_000L
private const val DIA = 24 * 60 * MIN
/** Lima: UTC-5, sin horario de verano. */
private const val LIMA = -5 * 60 * MIN

internal fun Anfitrion.rutasGuardian(r: Route) = with(r) {
    val d = datos

    // --- Bolsas de tokens ---
    fun bolsa(id: String) = d.bolsas[id] ?: rechazar(404, "No existe la bolsa")
    /** Una bolsa activa cuyo gasto llegó al límite queda agotada; al bajar el gasto o subir el límite vuelve. */
    fun conEstado(b: JsonObject): JsonObject {
        if (b.s("estado") != "activa" && b.s("estado") != "agotada") return b
        val limite = b.d("limiteUsd") ?: 0.0
        return b.con("estado" to if (limite > 0 && (b.d("gastadoUsd") ?: 0.0) >= limite) "agotada" else "activa")
    }
    val camposBolsa = setOf("nombre", "modelo", "limiteUsd", "prioridad", "proveedor", "baseUrl", "periodo", "precioEntrada", "precioSalida")
    api(Get, "/api/bolsas") { d.bolsas.values }
    api(Post, "/api/bolsas") {
        pide("nombre")
        if ((cuerpo.s("proveedor") ?: "openai") !in setOf("openai", "anthropic")) rechazar(400, "Proveedor desconocido")
        val id = d.nuevoId("b")
        conEstado(obj("id" to id, "proveedor" to "openai", "modelo" to "", "limiteUsd" to 0.0, "periodo" to "mensual", "precioEntrada" to 3.0,
            "precioSalida" to 15.0, "prioridad" to 0, "gastadoUsd" to 0.0, "estado" to "activa").con(cuerpo.filterKeys { it in camposBolsa }))
            .also { d.bolsas[id] = it }
    }
    api(Patch, "/api/bolsas/{id}") {
        var b = bolsa(p("id")).con(cuerpo.filterKeys { it in camposBolsa })
        cuerpo.s("estado")?.let { if (it !in setOf("activa", "pausada")) rechazar(400, "Estado inválido: $it"); b = b.con("estado" to it) }
        if (cuerpo.b("reiniciarGasto") == true) b = b.con("gastadoUsd" to 0.0)
        conEstado(b).also { d.bolsas[p("id")] = it }
    }
    api(Delete, "/api/bolsas/{id}") { bolsa(p("id")); d.bolsas.remove(p("id")); ok }

    // --- Webhooks: su token solo se muestra al crearlo; un POST a su url archiva un reporte ---
    api(Get, "/api/webhooks") { d.webhooks.values.map { it.sin("token") } }
    api(Post, "/api/webhooks") {
        val pid = cuerpo.s("projectId")?.also { if (it !in d.proyectos) rechazar(404, "No existe el proyecto") }
        val id = d.nuevoId("w")
        obj("id" to id, "nombre" to pide("nombre").trim(), "projectId" to pid, "activo" to true, "ultimoUso" to null,
            "url" to "$url/hooks/$id", "token" to "wh-" + java.util.UUID.randomUUID()).also { d.webhooks[id] = it }
    }
    api(Delete, "/api/webhooks/{id}") { d.webhooks.remove(p("id")) ?: rechazar(404, "No existe el webhook"); ok }
    api(Post, "/hooks/{id}", publica = true) {
        val w = d.webhooks[p("id")] ?: rechazar(404, "No existe el webhook")
        if (call.request.headers["x-coder-token"] != w.s("token")) rechazar(401, "Token inválido")
        // El cuerpo es JSON {titulo, texto, enlace, video, sistema, proyecto} o texto plano (su primera línea es el título).
        val texto = bytes.decodeToString()
        val b = runCatching { Json.parseToJsonElement(texto).jsonObject }.getOrNull()
            ?: obj("titulo" to texto.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(80), "texto" to texto)
        // `proyecto` nombra el proyecto por id o por nombre; si no nombra ninguno, va al del webhook.
        val pid = b.s("proyecto")?.let { n -> d.proyectos.values.firstOrNull { it.s("id") == n || it.s("name") == n }?.s("id") } ?: w.s("projectId")
        val id = d.nuevoId("r"); val t = ahora()
        val rep = obj("id" to id, "titulo" to (b.s("titulo")?.takeIf { it.isNotBlank() } ?: "Reporte de ${w.s("nombre")}"), "texto" to b.s("texto"),
            "enlace" to b.s("enlace"), "video" to b.s("video"), "sistema" to b.s("sistema"), "estado" to "esperando",
            "projectId" to pid, "archivos" to emptyList<String>(), "createdAt" to t, "updatedAt" to t)
        d.reportes[id] = rep
        d.webhooks[w.s("id")!!] = w.con("ultimoUso" to t)
        empujar("reporte", "reporte" to rep)
        obj("ok" to true, "id" to id)
    }

    // --- Lo que el guardián y los chats produjeron (de la semilla) ---
    api(Get, "/api/guardian") { d.avisosGuardian.sortedByDescending { it.l("fecha") } }
    api(Get, "/api/entregables") {
        d.entregables.filter { q("project") == null || it.s("projectId") == q("project") }.sortedByDescending { it.l("fecha") }
    }

    // --- Tareas programadas ---
    fun programado(id: String) = d.programados[id] ?: rechazar(404, "No existe la tarea")
    api(Get, "/api/programados") { d.programados.values }
    api(Post, "/api/programados") {
        val instruccion = pide("instruccion")
        val pid = cuerpo.s("projectId")?.also { if (it !in d.proyectos) rechazar(404, "No existe el proyecto") }
        val modo = cuerpo.s("modo") ?: "informar"
        if (modo !in setOf("informar", "actuar")) rechazar(400, "Modo inválido: $modo")
        val t = ahora()
        val (tipo, proxima) = when (val tipo = cuerpo.s("tipo") ?: "una_vez") {
            "una_vez" -> tipo to t + (cuerpo.i("enMinutos") ?: 0).coerceAtLeast(0) * MIN
            "intervalo" -> tipo to t + (cuerpo.i("intervaloMin")?.takeIf { it >= 15 } ?: rechazar(400, "El intervalo mínimo es 15 minutos")) * MIN
            "diario" -> {
                val (h, m) = Regex("^(\\d{1,2}):(\\d{2})$").find(cuerpo.s("hora") ?: "")?.destructured?.let { (a, b) -> a.toInt() to b.toInt() }
                    ?.takeIf { (h, m) -> h < 24 && m < 60 } ?: rechazar(400, "Hora inválida (HH:MM)")
                // La próxima vez que sea esa hora en Lima.
                val hoy = Math.floorDiv(t + LIMA, DIA) * DIA - LIMA
                tipo to (hoy + (h * 60 + m) * MIN).let { if (it <= t) it + DIA else it }
            }
            else -> rechazar(400, "Tipo inválido: $tipo")
        }
        val id = d.nuevoId("t")
        obj("id" to id, "titulo" to (cuerpo.s("titulo")?.takeIf { it.isNotBlank() } ?: instruccion.lines().first().take(80)),
            "instruccion" to instruccion, "projectId" to pid, "cli" to (cuerpo.s("cli") ?: "claude"), "tipo" to tipo,
            "intervaloMin" to cuerpo.i("intervaloMin").takeIf { tipo == "intervalo" }, "hora" to cuerpo.s("hora").takeIf { tipo == "diario" },
            "proxima" to proxima, "modo" to modo, "activo" to true, "creadoPor" to "persona", "corridas" to emptyList<String>())
            .also { d.programados[id] = it }
    }
    api(Patch, "/api/programados/{id}") {
        programado(p("id")).con(cuerpo.filterKeys { it in setOf("activo", "titulo", "instruccion", "modo") }).also { d.programados[p("id")] = it }
    }
    api(Delete, "/api/programados/{id}") { programado(p("id")); d.programados.remove(p("id")); ok }
    // Ejecutar ya: un chat nuevo con la instrucción; la corrida termina cuando termina su turno.
    api(Post, "/api/programados/{id}/ejecutar") {
        val pr = programado(p("id"))
        val chat = crearChat(obj("cli" to pr.s("cli"), "projectId" to pr.s("projectId")), pr.s("titulo") ?: "Tarea")
        val chatId = chat.s("id")!!; val t = ahora()
        d.programados[p("id")] = pr.con("ultima" to t, "ultimoEstado" to "corriendo", "chatId" to chatId,
            "corridas" to listOf(obj("id" to d.siguiente(), "inicio" to t, "estado" to "corriendo", "chatId" to chatId)) + pr.objetos("corridas"))
        mensaje(chatId, pr.s("instruccion") ?: "", emptyList())
        obj("ok" to true, "chatId" to chatId)
    }

    // --- Reportes ---
    fun reporte(id: String) = d.reportes[id] ?: rechazar(404, "No existe el reporte")
    fun cambiarReporte(id: String, vararg cambios: Pair<String, Any?>) =
        reporte(id).con(*cambios).con("updatedAt" to ahora()).also { d.reportes[id] = it; empujar("reporte", "reporte" to it) }
    api(Get, "/api/reportes") { d.reportes.values.sortedByDescending { it.l("createdAt") } }
    api(Get, "/api/reportes/{id}") { reporte(p("id")) }
    // "aprobar" → "aprobado", "rechazar" → "rechazado"; otra decisión queda tal cual.
    api(Post, "/api/reportes/{id}/decision") {
        val decision = pide("decision")
        cambiarReporte(p("id"), "estado" to (mapOf("aprobar" to "aprobado", "rechazar" to "rechazado")[decision] ?: decision), "nota" to cuerpo.s("nota"))
    }
    api(Post, "/api/reportes/{id}/proyecto") {
        val pid = cuerpo.s("projectId")?.also { if (it !in d.proyectos) rechazar(404, "No existe el proyecto") }
        cambiarReporte(p("id"), "projectId" to pid)
    }

    // --- Portero: resumen calculado de las deudas de la semilla; q filtra por recurso (anunciador) ---
    api(Get, "/api/portero") {
        val filtro = q("q")?.trim().orEmpty()
        val deudas = d.portero.objetos("deudas").filter { filtro.isEmpty() || it.s("recurso").orEmpty().contains(filtro, true) }
        if (q("forzar") == "1") d.portero = d.portero.con("actualizado" to ahora())
        obj("total" to deudas.size, "actualizado" to (d.portero.l("actualizado") ?: d.inicio),
            "tipos" to deudas.groupBy { it.s("tipo") }.map { (t, l) -> obj("tipo" to t, "nombre" to l.first().s("tipoNombre"), "n" to l.size) }.sortedByDescending { it.i("n") },
            "recursos" to deudas.groupBy { it.s("recurso") }.map { (rr, l) -> obj("recurso" to rr, "n" to l.size) }.sortedByDescending { it.i("n") },
            "recientes" to deudas.sortedByDescending { it.l("fecha") ?: 0 }.take(20))
    }
    api(Post, "/api/portero/preguntar") {
        val pregunta = pide("pregunta")
        val deudas = d.portero.objetos("deudas")
        val palabras = pregunta.lowercase().split(Regex("\\W+")).filter { it.length >= 4 }
        val hallados = deudas.filter { x -> palabras.any { "${x.s("recurso")} ${x.s("tipoNombre")} ${x.s("nota")}".lowercase().contains(it) } }
        obj("respuesta" to "Hay ${deudas.size} pendientes de alineamiento. Sobre «$pregunta»: " +
            if (hallados.isEmpty()) "no encontré pendientes que coincidan."
            else hallados.joinToString("; ") { "${it.s("recurso")} (${it.s("tipoNombre")}): ${it.s("nota")}" } + ".")
    }
}
