// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Este archivo: ingreso (clave, navegador, renovar), identidad y ajustes, cuentas de las CLIs con su inicio de
// sesión y consumo, servidores MCP, equipo, reglas comunes y la última versión de la app con su APK.
package pe.seldenex.coder.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.encodeURLParameter
import io.ktor.http.parseQueryString
import io.ktor.server.routing.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private val PLATAFORMAS = mapOf("claude" to "Claude Code", "codex" to "Codex", "antigravity" to "Antigravity")

internal fun Anfitrion.rutasCuenta(r: Route) = with(r) {
    val d = datos

    // --- Ingreso ---
    fun entrar(email: String?, clave: String?): JsonObject {
        val u = d.usuarios.firstOrNull { it.s("email").equals(email?.trim(), true) && it.s("clave") == clave }
            ?: rechazar(401, "Correo o clave incorrectos")
        return obj("token" to abrirSesion(u.s("email")!!), "user" to d.usuario(u.s("email")!!))
    }
    api(Post, "/auth/password", publica = true) { entrar(cuerpo.s("email"), cuerpo.s("password")) }
    api(Post, "/auth/refresh") { obj("token" to abrirSesion(email!!), "user" to d.usuario(email)) }
    // Ingreso por el navegador: un formulario cuyo envío vuelve a la app por su esquema.
    api(Get, "/auth/login", publica = true) {
        Crudo(("<!doctype html><meta charset=utf-8><title>Omnia ID</title><h1>Entrar a Coder</h1>" +
            "<form method=post action=/auth/login><input name=email type=email placeholder=Correo>" +
            "<input name=password type=password placeholder=Clave><button>Entrar</button></form>").toByteArray(),
            ContentType.Text.Html.withParameter("charset", "utf-8"))
    }
    api(Post, "/auth/login", publica = true) {
        val f = parseQueryString(bytes.decodeToString())
        val vuelta = try { "token=" + entrar(f["email"], f["password"]).s("token") } catch (e: Rechazo) { "error=" + e.message!!.encodeURLParameter() }
        Crudo(ir = "pe.seldenex.coder://auth?$vuelta")
    }

    api(Get, "/api/me") { obj("user" to d.usuario(email!!), "settings" to d.ajustes, "clis" to d.clis) }
    api(Put, "/api/settings") { d.ajustes = d.ajustes.con(cuerpo.filterKeys { it in d.ajustes.keys }); d.ajustes }

    // --- Cuentas de las CLIs ---
    fun cuenta(id: String) = d.cuentas[id] ?: rechazar(404, "No existe la cuenta")
    api(Get, "/api/accounts") { d.cuentas.values }
    api(Post, "/api/accounts") {
        val plataforma = pide("platform")
        val nombre = PLATAFORMAS[plataforma] ?: rechazar(400, "Plataforma desconocida: $plataforma")
        cuerpo.s("nodeId")?.let { n -> if (d.nodos.none { it.s("id") == n }) rechazar(404, "No existe el servidor $n") }
        val id = d.nuevoId("a")
        obj("id" to id, "platform" to plataforma, "label" to (cuerpo.s("label")?.takeIf { it.isNotBlank() } ?: nombre),
            "status" to "pending", "priority" to 0, "createdAt" to ahora(), "nodeId" to cuerpo.s("nodeId"))
            .also { d.cuentas[id] = it }
    }
    api(Patch, "/api/accounts/{id}") {
        val c = cuenta(p("id"))
        d.cuentas[p("id")] = c.con(cuerpo.filterKeys { it in setOf("label", "priority", "nodeId") })
        d.cuentas[p("id")]
    }
    api(Delete, "/api/accounts/{id}") { cuenta(p("id")); d.cuentas.remove(p("id")); d.uso.remove(p("id")); d.logins.remove(p("id")); ok }
    api(Post, "/api/accounts/{id}/clear-limit") {
        d.cuentas[p("id")] = cuenta(p("id")).con("limitedUntil" to null, "lastError" to null); ok
    }
    api(Get, "/api/usage") {
        val cero = obj("i" to 0, "o" to 0, "c" to 0, "usd" to 0.0, "turns" to 0)
        d.cuentas.values.map { c ->
            c.sin("createdAt").con("last5h" to (d.uso[c.s("id")]?.o("last5h") ?: cero), "last7d" to (d.uso[c.s("id")]?.o("last7d") ?: cero),
                "chats" to d.chats.values.count { it.s("accountId") == c.s("id") })
        }
    }

    // Inicio de sesión de una cuenta: el progreso va por /ws como mensajes "login".
    fun progreso(id: String, status: String, chunk: String, vararg extra: Pair<String, Any?>) {
        val l = d.logins[id] ?: obj("output" to "")
        d.logins[id] = l.con("status" to status, "output" to l.s("output") + chunk, "error" to null)
        empujar("login", "accountId" to id, "status" to status, "chunk" to chunk, *extra)
    }
    api(Post, "/api/accounts/{id}/login") {
        val id = p("id"); val c = cuenta(id)
        d.logins.remove(id)
        progreso(id, "starting", "Iniciando sesión de ${PLATAFORMAS[c.s("platform")]}…\n")
        alcance.launch {
            delay(pausa)
            cerrojo.withLock {
                if (d.logins[id]?.s("status") != "starting") return@withLock
                val codigo = "CODE-" + (d.siguiente() % 10_000).toString().padStart(4, '0')
                val enlace = "https://example.com/ingreso/${c.s("platform")}?codigo=$codigo"
                progreso(id, "waiting", "Abre este enlace: $enlace\nCódigo: $codigo\n", "url" to enlace)
            }
        }
        ok
    }
    api(Get, "/api/accounts/{id}/login") { cuenta(p("id")); d.logins[p("id")] ?: obj("status" to "pending", "output" to "") }
    api(Post, "/api/accounts/{id}/login/input") {
        val id = p("id"); val c = cuenta(id); val texto = pide("text")
        if (d.logins[id]?.s("status") !in setOf("starting", "waiting")) rechazar(409, "No hay un inicio de sesión en curso")
        d.cuentas[id] = c.con("status" to "ready", "lastError" to null)
        progreso(id, "ready", if (texto == "__listo__") "Sesión iniciada.\n" else "Código recibido. Sesión iniciada.\n")
        ok
    }
    api(Delete, "/api/accounts/{id}/login") {
        val id = p("id"); cuenta(id)
        d.logins.remove(id)
        // La app quita de su lista la cuenta cuyo inicio se canceló: el host también la quita.
        d.cuentas.remove(id)
        ok
    }

    // --- Servidores MCP ---
    api(Get, "/api/mcp") { d.mcp.values }
    api(Post, "/api/mcp") {
        val tipo = cuerpo.s("type") ?: if (cuerpo.s("url") != null) "http" else "stdio"
        if (tipo == "stdio" && cuerpo.s("command").isNullOrBlank()) rechazar(400, "Falta command")
        if (tipo == "http" && cuerpo.s("url").isNullOrBlank()) rechazar(400, "Falta url")
        val id = d.nuevoId("m")
        obj("id" to id, "name" to pide("name"), "type" to tipo, "scope" to (cuerpo.s("scope") ?: "global"),
            "scopeId" to cuerpo.s("scopeId"), "enabled" to true, "command" to cuerpo.s("command"), "args" to cuerpo.textos("args"),
            "url" to cuerpo.s("url"), "envKeys" to cuerpo.o("env").orEmpty().keys, "headerKeys" to cuerpo.o("headers").orEmpty().keys)
            .also { d.mcp[id] = it }
    }
    api(Patch, "/api/mcp/{id}") {
        val m = d.mcp[p("id")] ?: rechazar(404, "No existe el servidor MCP")
        d.mcp[p("id")] = m.con("enabled" to (cuerpo.b("enabled") ?: m.b("enabled"))); d.mcp[p("id")]
    }
    api(Delete, "/api/mcp/{id}") { d.mcp.remove(p("id")) ?: rechazar(404, "No existe el servidor MCP"); ok }

    // --- Equipo y reglas comunes ---
    api(Get, "/api/team") {
        obj("admins" to d.usuarios.filter { it.s("role") == "admin" }.map { it.s("email") }, "allowed" to d.equipo.map { obj("email" to it) })
    }
    api(Post, "/api/team") {
        val e = pide("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) rechazar(400, "Correo inválido")
        if (e in d.equipo) rechazar(409, "$e ya está en el equipo")
        d.equipo += e; ok
    }
    api(Delete, "/api/team/{email}") { if (!d.equipo.remove(p("email"))) rechazar(404, "No está en el equipo"); ok }
    api(Get, "/api/harness") { obj("base" to d.harness) }
    api(Put, "/api/harness") { d.harness = cuerpo.s("base") ?: ""; obj("base" to d.harness) }

    // --- Versión de la app: sin sesión ---
    api(Get, "/api/app/latest", publica = true) {
        val v = d.version ?: rechazar(404, "No hay versiones publicadas")
        v.sin("apk").con("url" to "$url/descargas/coder-${v.s("versionName")}.apk", "sha256" to d.apkSha256, "size" to (d.apk?.size ?: 0))
    }
    api(Get, "/descargas/{nombre}", publica = true) {
        Crudo(d.apk ?: rechazar(404, "Sin APK"), ContentType("application", "vnd.android.package-archive"))
    }
}
