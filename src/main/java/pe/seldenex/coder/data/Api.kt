/*
 * Wraps the coder server's REST endpoints, one suspend method per endpoint, on a single Ktor
 * client that has JSON content negotiation through coderJson and WebSocket support. Each request
 * goes through the same steps: build the URL from the current base, attach the bearer header from
 * the token function, send, run check() to turn a non-success status into ApiError, then decode
 * the body into the declared return type. Request bodies are built as JsonElement values, and most
 * optional arguments are left out of them when null. A few endpoints send an explicit JSON null
 * instead. ultimaVersion is the one request that skips both auth and check; it returns null on any
 * failure.
 */
package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.crearHttpClient

/**
 * Thrown by check() with the HTTP status code; status keeps its default of 0 only when the error
 * is built elsewhere.
 */
class ApiError(message: String, val status: Int = 0) : RuntimeException(message)

/**
 * Cliente HTTP contra el servicio web del servidor.
 *
 * Paths are appended to base by plain string concatenation, so every path starts with "/" and base
 * must not end with one, or the URL gets a double slash.
 * token is a function, so it is evaluated at each call rather than fixed at construction.
 * Every call applies auth() and passes the response through check() before its body is read.
 */
class Api(private val token: () -> String?) {
    /** Servidor elegido en la preferencia `servidor`; se lee en cada llamada. */
    val base: String get() = Plataforma.leer("servidor") ?: "https://coder.example"

    /**
     * The single client shared by every request of this Api instance; crearHttpClient receives the
     * configuration block below.
     */
    val client: HttpClient = crearHttpClient {
        // Non-success responses are not thrown by Ktor; they reach check(), which builds the
        // ApiError message from the server's JSON.
        expectSuccess = false
        // Lets body<T>() decode JSON responses and setBody(JsonElement) encode JSON requests, both
        // with coderJson.
        install(ContentNegotiation) { json(coderJson) }
        install(WebSockets)
    }

    /**
     * Calls token() for each request, so a refreshed token applies at once; when it returns null
     * the request goes out with no Authorization header.
     */
    private fun HttpRequestBuilder.auth() {
        token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** La misma [auth], llamada con el pedido como argumento. */
    @JvmName("authDe") private fun auth(b: HttpRequestBuilder) = b.auth()

    /**
     * Converts a failed response into ApiError and returns a successful one untouched, so callers
     * can chain .body() onto it.
     */
    private suspend fun HttpResponse.check(): HttpResponse {
        if (!status.isSuccess()) {
            // An unreadable body becomes "", which then fails JSON parsing and falls back to the
            // generic message.
            val text = runCatching { bodyAsText() }.getOrDefault("")
            // Parsing, the object cast and the primitive cast all sit in one runCatching, so any
            // of them failing falls back. For example, a 404 with {"error":"no existe"} gives
            // ApiError("no existe", 404), while a 404 with an HTML page gives "Error 404".
            val msg = runCatching { coderJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }
                .getOrNull() ?: "Error ${status.value}"
            throw ApiError(msg, status.value)
        }
        return this
    }

    /** La misma [check], llamada con la respuesta como argumento. */
    @JvmName("checkDe") private suspend fun check(r: HttpResponse): HttpResponse = r.check()

    /**
     * reified lets body() decode into T, and crossinline lets block run inside the request lambda.
     * block runs after auth(), so it can add query parameters, as chat() does with "after".
     */
    private suspend inline fun <reified T> getJson(path: String, crossinline block: HttpRequestBuilder.() -> Unit = {}): T =
        client.get(base + path) { auth(); block() }.check().body()

    // Sends an authenticated JSON request; any method other than POST, PUT or PATCH
    // is sent as a DELETE without body. A missing body is sent as an empty object.
    private suspend inline fun <reified T> sendJson(method: String, path: String, body: JsonElement? = null): T {
        // Only the exact uppercase strings match; "post" or "GET" would fall through to the DELETE
        // branch.
        val response = when (method) {
            "POST" -> client.post(base + path) {
                auth(this)
                contentType(ContentType.Application.Json)
                // The elvis yields a non-null JsonElement, so the serializer always writes an
                // object, {} when no body was given.
                setBody(body ?: JsonObject(emptyMap()))
            }
            "PUT" -> client.put(base + path) {
                auth(this)
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            "PATCH" -> client.patch(base + path) {
                auth(this)
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            else -> client.delete(base + path) {
                auth(this)
            }
        }
        // T is fixed by the caller's declared return type; for ingresarConClave that is
        // AuthResult.
        return check(response).body()
    }

    val urlIngresoOmnia: String get() = "$base/auth/login"

    /**
     * Credentials travel in the JSON body rather than in the Authorization header. auth() still
     * adds any current token.
     */
    suspend fun ingresarConClave(email: String, password: String): AuthResult {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        return sendJson("POST", "/auth/password", body)
    }

    // ---------- Endpoints ----------

    /** Renueva la sesion: POST a /auth/refresh con un cuerpo JSON vacio. */
    suspend fun renovar(): AuthResult {
        // Sends whatever token is current, so the server renews the session it identifies. The
        // result is AuthResult like the password login.
        val r = client.request {
            url("$base/auth/refresh")
            auth(this)
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(JsonObject(emptyMap()))
            method = HttpMethod.Post
        }
        return check(r).body()
    }
    /**
     * getJson adds auth() and check(); the response decodes straight into Me.
     */
    suspend fun me(): Me = getJson("/api/me")
    suspend fun chats(): List<ChatView> = getJson("/api/chats")
    /**
     * after is sent only when positive. With after = 42 the URL becomes /api/chats/{id}?after=42,
     * while 0 or a negative value asks for the chat with no filter.
     */
    suspend fun chat(id: String, after: Long = 0): ChatDetail =
        getJson("/api/chats/$id") { if (after > 0) parameter("after", after) }

    // --- chats ---
    suspend fun crearChat(
        cli: String,
        projectId: String?,
        accountId: String?,
        mode: String?,
        model: String?,
        repo: String?,
    ): ChatView = client.post("$base/api/chats") {
        // Only cli is required; each optional argument that is null is left out of the body
        // instead of being sent as null.
        auth(this); contentType(ContentType.Application.Json)
        setBody<JsonElement>(buildJsonObject {
            put("cli", cli)
            projectId?.let { put("projectId", it) }
            repo?.let { put("repo", it) }
            accountId?.let { put("accountId", it) }
            mode?.let { put("mode", it) }
            model?.let { put("model", it) }
        })
    }.let { check(it) }.body()

    /**
     * cambios goes out exactly as given, so the caller decides which chat fields change.
     */
    suspend fun editarChat(id: String, cambios: JsonObject): ChatView = client.patch("$base/api/chats/$id") {
        auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(cambios)
    }.let { check(it) }.body()

    // ── Chats ───────────────────────────────────────────────────────────

    /** Borra el chat en la nube. */
    suspend fun borrarChat(id: String): JsonObject =
        check(client.delete { url(base + "/api/chats/$id"); auth() }).body()

    /**
     * Envía un mensaje de texto al chat junto con los identificadores de
     * los archivos subidos.
     */
    suspend fun enviar(id: String, texto: String, uploads: List<String>): JsonObject =
        check(client.post {
            // Here auth() is the extension form; it behaves the same as auth(this).
            url(base + "/api/chats/$id/messages"); auth()
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                put("text", texto)
                // uploads is always present; an empty list is sent as "uploads": [].
                put("uploads", JsonArray(uploads.map { JsonPrimitive(it) }))
            })
        }).body()

    /**
     * The stop endpoint takes a POST with an empty JSON object as body.
     */
    suspend fun detener(id: String): JsonObject =
        check(client.post("$base/api/chats/$id/stop") {
            auth(this)
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(JsonObject(emptyMap()))
        }).body()

    /** Pide el relevo del chat; accountId y cli solo se envían si no son
     *  nulos. */
    suspend fun relevo(
        id: String,
        motivo: String,
        accountId: String? = null,
        cli: String? = null,
        mantenerSesion: Boolean = false,
    ): ChatView =
        check(client.post("$base/api/chats/$id/relevo") {
            // keepSession is always included, false unless the caller asks to keep the session.
            // reason is always included too.
            auth(this)
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                put("reason", motivo)
                if (accountId != null) put("accountId", accountId)
                if (cli != null) put("cli", cli)
                put("keepSession", mantenerSesion)
            })
        }).body()

    // Sends the decision taken on a pending approval.
    suspend fun decidir(aprobacionId: String, decision: String): JsonObject {
        // The approval id goes into the path as given, with no URL encoding.
        val path = "/api/approvals/$aprobacionId"
        val body: JsonElement = buildJsonObject { put("decision", decision) }
        val response = client.post(base + path) {
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return check(response).body()
    }

    /**
     * Returns the chat state as a raw JsonObject; its shape is not checked here.
     */
    suspend fun estado(chatId: String): JsonObject {
        val path = "/api/chats/$chatId/state"
        val response = client.get(base + path) {
            auth(this)
        }
        return check(response).body()
    }

    /**
     * Decodes the whole project list in one call.
     */
    suspend fun proyectos(): List<Project> {
        val response = client.get(base + "/api/projects") {
            auth(this)
        }
        return check(response).body()
    }

    /**
     * Returns ProjectDetail, the richer type, whereas the list and mutation calls return Project.
     */
    suspend fun proyecto(id: String): ProjectDetail {
        val path = "/api/projects/$id"
        val response = client.get(base + path) {
            auth(this)
        }
        return check(response).body()
    }

    /* Crea el proyecto en el backend. Los repos en blanco se descartan y `reglas`
       solo se manda si no está en blanco. */
    @Suppress("SENSELESS_COMPARISON") suspend fun crearProyecto(nombre: String, repos: List<String>, nodeId: String?, reglas: String?): Project = check(client.post("$base/api/projects") { auth(); contentType(ContentType.Application.Json); setBody(buildJsonObject {
      // Blank entries are dropped before sending, so ["api", " ", ""] goes out as ["api"]. An
      // empty result is still sent as "repos": [].
      put("name", nombre); put("repos", JsonArray(repos.filter { it.isNotBlank() }.map { JsonPrimitive(it) }))
      if (nodeId != null) put("nodeId", nodeId)
      // reglas is skipped both when null and when blank, because null == true is false.
      if (reglas?.isNotBlank() == true) put("reglas", reglas)
    })}).body()

    /* Edita reglas y/o verificar del proyecto.
       Solo se mandan los campos presentes (`null` = no tocar). */
    @Suppress("SENSELESS_COMPARISON") suspend fun editarProyecto(id: String, reglas: String?, verificar: String?): Project = check(client.patch("$base/api/projects/${id}") { auth(); contentType(ContentType.Application.Json); setBody(buildJsonObject {
      // Only null is skipped here, so an empty string is sent and reaches the server, unlike
      // crearProyecto. With both arguments null the body is {}.
      if (reglas != null) put("reglas", reglas)
      if (verificar != null) put("verificar", verificar)
    })}).body()

    /** POST /api/projects/:id/repos — {repo, branch?}. */
    suspend fun agregarRepoProyecto(id: String, repo: String, rama: String? = null): JsonObject =
        check(client.post("$base/api/projects/$id/repos") {
            // branch is left out when rama is null.
            auth(this)
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                put("repo", repo)
                rama?.let { put("branch", it) }
            })
        }).body()

    /** DELETE /api/projects/:id/repos/:dir (dir escapado). */
    suspend fun quitarRepoProyecto(id: String, dir: String): JsonObject =
        check(client.delete("$base/api/projects/$id/repos/${dir.encodeURLParameter()}") {
            // The dir segment above goes through encodeURLParameter, so a value such as "src/app"
            // travels as "src%2Fapp" and stays one path segment.
            auth(this)
        }).body()

    /** GET /api/projects/:id/repos/status */
    suspend fun estadoReposProyecto(id: String): List<RepoStatus> =
        check(client.get("$base/api/projects/$id/repos/status") {
            // Decodes one RepoStatus per entry the server returns.
            auth()
        }).body()

    /** Trae cambios de todos los repos del proyecto. */
    suspend fun traerCambiosProyecto(id: String): JsonObject = check(client.post("$base/api/projects/$id/repos/pull") {
        // The pull is triggered by an empty-object POST; the outcome comes back as a raw
        // JsonObject.
        auth()
        contentType(ContentType.Application.Json); setBody<JsonElement>(JsonObject(emptyMap()))
    }).body()

    /** Mueve el proyecto a otro nodo. */
    suspend fun moverProyecto(id: String, nodeId: String): JsonObject = check(client.post("$base/api/projects/$id/move") {
        // nodeId is required here and is always sent.
        auth()
        contentType(ContentType.Application.Json)
        setBody<JsonElement>(buildJsonObject { put("nodeId", nodeId) })
    }).body()

    /** Lista de servidores. */
    suspend fun servidores(): List<ServerOpt> = check(client.get("$base/api/servers") {
        // Fetches the server list from the current base, which is itself chosen by preference.
        auth()
    }).body()

    /**
     * Returns the harness configuration as a raw JsonObject.
     */
    suspend fun harness(): JsonObject =
        check(client.get("$base/api/harness") { auth() }).body()

    /**
     * The parameter named base shadows the property: the URL uses this.base, the server address,
     * and the body's "base" field takes the parameter.
     */
    suspend fun guardarHarness(base: String): JsonObject =
        check(client.put("${this.base}/api/harness") {
            auth(); contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject { put("base", base) })
        }).body()

    /**
     * The project id goes into the path without encoding.
     */
    suspend fun memoria(projectId: String): List<MemoryItem> =
        check(client.get("$base/api/projects/$projectId/memory") { auth() }).body()

  // memoria
  suspend fun borrarMemoria(projectId: String, memId: String): JsonObject =
    check(client.delete("$base/api/projects/$projectId/memory/$memId") { auth(this) }).body()
  /** Descarga el archivo adjunto. */
  suspend fun adjunto(id: String): ByteArray =
    check(client.get("$base/api/uploads/$id") { auth(this) }).body()
  // buscador
  suspend fun buscar(q: String): Busqueda =
    check(client.get("$base/api/search") { auth(this); parameter("q", q) }).body()
  // reportes — consulta en solo lectura
  suspend fun reportes(): List<ReporteInfo> =
    check(client.get("$base/api/reportes") { auth(this) }).body()
  /**
   * Fetches a single report by id, with the same type the list uses.
   */
  suspend fun reporte(id: String): ReporteInfo =
    check(client.get("$base/api/reportes/$id") { auth(this) }).body()

    /**
     * The nota field is left out when null; decision is always sent.
     */
    suspend fun decidirReporte(id: String, decision: String, nota: String?): ReporteInfo {
        val data: JsonElement = buildJsonObject { put("decision", decision); if (nota != null) put("nota", nota) }
        return client.post("$base/api/reportes/$id/decision") { auth(this); contentType(ContentType.Application.Json); setBody(data) }
            .let { check(it).body() }
    }

    /**
     * put with a null String writes "projectId": null, so a null argument is sent explicitly
     * rather than left out.
     */
    suspend fun asignarProyectoReporte(id: String, projectId: String?): ReporteInfo {
        val data: JsonElement = buildJsonObject { put("projectId", projectId) }
        return client.post("$base/api/reportes/$id/proyecto") { auth(this); contentType(ContentType.Application.Json); setBody(data) }
            .let { check(it).body() }
    }

    // Webhooks
    suspend fun webhooks(): List<WebhookInfo> =
        client.get("$base/api/webhooks") { auth(this) }.let { check(it).body() }

    // Creates a webhook; projectId is only sent when present.
    suspend fun crearWebhook(nombre: String, projectId: String?): WebhookInfo {
        // nombre is always sent; projectId only when non-null.
        val body = buildJsonObject { put("nombre", nombre); if (projectId != null) put("projectId", projectId) }
        return check(client.post("$base/api/webhooks") { auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(body) })
            .body<WebhookInfo>()
    }
    /**
     * body<JsonObject>() is stated explicitly here, which is the same decode the inferred form
     * performs.
     */
    suspend fun borrarWebhook(id: String): JsonObject =
        check(client.delete("$base/api/webhooks/${id}") { auth(this) }).body<JsonObject>()

    // ── Bolsas ────────────────────────────────────────────────────────────────
    suspend fun bolsas(): List<Bolsa> = check(client.get("$base/api/bolsas") { auth(this) }).body<List<Bolsa>>()

    // ──────────────────────────────────
    // BOLSAS (crear / editar)
    // ──────────────────────────────────
    suspend fun crearBolsa(cuerpo: JsonObject?): Bolsa {
        // Here base + path is used instead of a template, giving the same URL.
        val resp = client.post(base + "/api/bolsas") {
            auth()
            contentType(ContentType.Application.Json)
            // Sin cuerpo se envía un objeto JSON vacío.
            setBody<JsonElement>(cuerpo ?: JsonObject(emptyMap()))
        }
        return check(resp).body()
    }

    suspend fun editarBolsa(id: String, cuerpo: JsonObject?): Bolsa {
        // id is concatenated into the path as is.
        val resp = client.patch(base + "/api/bolsas/" + id) {
            auth()
            contentType(ContentType.Application.Json)
            // Sin cuerpo se envía un objeto JSON vacío.
            setBody<JsonElement>(cuerpo ?: JsonObject(emptyMap()))
        }
        return check(resp).body()
    }

    /**
     * Returns the server's raw reply to the deletion.
     */
    suspend fun borrarBolsa(id: String): JsonObject =
        check(client.delete("$base/api/bolsas/$id") { auth(this) }).body()

    // Errores que duermen junto a tu guardián.
    suspend fun avisosGuardian(): List<AvisoGuardian> =
        check(client.get("$base/api/guardian") { auth(this) }).body()

    // Entregables, opcionalmente filtrados por proyecto.
    suspend fun entregables(projectId: String? = null): List<Entregable> =
        check(client.get("$base/api/entregables") { auth(this); projectId?.let { parameter("project", it) } }).body()

    /**
     * Lists the scheduled items as Programado objects.
     */
    suspend fun programados(): List<Programado> =
        check(client.get("$base/api/programados") { auth(this) }).body()

    /**
     * client.request takes its method from the builder; the method is set before sending, so its
     * place in the block does not matter.
     */
    suspend fun crearProgramado(cuerpo: JsonObject): Programado =
        check(client.request("$base/api/programados") { method = HttpMethod.Post; auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(cuerpo) }).body()

    /**
     * Same as creation but with PATCH on the item path; cuerpo is sent as given.
     */
    suspend fun editarProgramado(id: String, cuerpo: JsonObject): Programado =
        check(client.request("$base/api/programados/$id") { method = HttpMethod.Patch; auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(cuerpo) }).body()

    // ---- programados ----

    suspend fun borrarProgramado(id: String): JsonObject {
        // The explicit HttpResponse type only documents the type; check() still runs before
        // decoding.
        val response: HttpResponse = client.delete("$base/api/programados/$id") { auth(this) }
        return check(response).body()
    }

    /**
     * Runs the schedule now through a POST with an empty JSON object.
     */
    suspend fun ejecutarProgramado(id: String): JsonObject {
        val response: HttpResponse = client.post("$base/api/programados/$id/ejecutar") {
            auth()
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(JsonObject(emptyMap()))
        }
        return check(response).body()
    }

    /**
     * Lists the project's migrations; the path segment is the singular "migracion".
     */
    suspend fun migraciones(projectId: String): List<MigracionInfo> =
        check(client.get("$base/api/projects/$projectId/migracion") { auth() }).body()

    /**
     * Creation takes no arguments beyond the project id, so the body is {}.
     */
    suspend fun crearMigracion(projectId: String): MigracionCreada =
        check(client.post("$base/api/projects/$projectId/migracion") {
            auth(); contentType(ContentType.Application.Json); setBody<JsonElement>(JsonObject(emptyMap()))
        }).body()

    /** Envía el CLI y la cuenta de IA elegidos (solo los que no son nulos) y devuelve el proyecto. */
    suspend fun iaProyecto(id: String, cli: String?, accountId: String?): Project =
        check(client.put("$base/api/projects/$id/ia") {
            // With both arguments null the PUT still goes out, with {} as body.
            auth(); contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                if (cli != null) put("cli", cli)
                if (accountId != null) put("accountId", accountId)
            })
        }).body()

    /**
     * Revocation uses the top-level migraciones path with the migration id, not the project path.
     */
    suspend fun revocarMigracion(id: String): JsonObject = check(client.delete("$base/api/migraciones/$id") { auth() }).body()

    /**
     * q is sent only when not blank, and forzar as the string "1". For example, portero("x", true)
     * requests /api/portero?q=x&forzar=1, while portero() sends no parameters.
     */
    suspend fun portero(q: String = "", forzar: Boolean = false): PorteroResumen =
        check(client.get("$base/api/portero") { auth(); if (q.isNotBlank()) parameter("q", q); if (forzar) parameter("forzar", "1") }).body()

    /**
     * Sends the question in a JSON object and picks out a single field from the reply.
     */
    suspend fun preguntarPortero(pregunta: String): String {
        val body: JsonElement = buildJsonObject { put("pregunta", pregunta) }
        val r = check(client.post("$base/api/portero/preguntar") { auth(); contentType(ContentType.Application.Json); setBody(body) })
        // A missing "respuesta" field gives "" rather than null.
        return r.body<JsonObject>()["respuesta"]?.jsonPrimitive?.content.orEmpty()
    }

    /** Lista los archivos de [ruta] en el chat. */
    suspend fun archivos(chatId: String, ruta: String): List<FileEntry> =
        check(client.get("$base/api/chats/$chatId/files") {
            // The path travels as the query parameter "path", which Ktor encodes.
            auth()
            parameter("path", ruta)
        }).body<List<FileEntry>>()

    /** Lee el contenido de un archivo como texto. */
    suspend fun archivoTexto(chatId: String, ruta: String): String =
        check(client.get("$base/api/chats/$chatId/file") {
            // The body is returned as raw text through bodyAsText, with no JSON decoding.
            auth()
            parameter("path", ruta)
        }).bodyAsText()

    /**
     * Sube los archivos al servidor en una sola petición multipart y devuelve lo que
     * el servidor informa de cada uno.
     */
    suspend fun subir(files: List<PickedFile>): List<Uploaded> {
        // An empty list returns at once without contacting the server.
        if (files.isEmpty()) return emptyList()
        return check(client.submitFormWithBinaryData(
            url = "$base/api/uploads",
            formData = formData {
                // Every file is appended under the same field name, "file", and all go in one
                // multipart request.
                for (f in files) {
                    val bytes = f.bytes
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, f.mime)
                        // Las comillas romperían el valor de filename
                        val safe = f.name.replace("\"", "")
                        // After the quotes are stripped, a name like a"b.txt is sent as ab.txt.
                        append(HttpHeaders.ContentDisposition, "filename=\"$safe\"")
                    })
                }
            },
        ) {
            // The auth header is added in the trailing builder because submitFormWithBinaryData
            // takes the form separately.
            auth()
        }).body<List<Uploaded>>()
    }

    /**
     * Lists the configured agent accounts.
     */
    suspend fun cuentas(): List<AccountInfo> =
        check(client.get("$base/api/accounts") {
            auth()
        }).body<List<AccountInfo>>()

    // ===== Multi-cuenta =====

    suspend fun crearCuenta(plataforma: String, nombre: String?, nodeId: String? = null): AccountInfo {
        // platform is always sent; label and nodeId only when non-null.
        val body: JsonElement = buildJsonObject {
            put("platform", plataforma)
            if (nombre != null) put("label", nombre)
            if (nodeId != null) put("nodeId", nodeId)
        }
        return check(
            client.request(base + "/api/accounts") {
                method = HttpMethod.Post; auth(this); contentType(ContentType.Application.Json)
                setBody(body)
            },
        ).body()
    }

    /** nodeId null => se envía nodeId: null en el body. */
    suspend fun moverCuenta(id: String, nodeId: String?): AccountInfo {
        // put with a null String writes a JSON null, which is how the move without a node is
        // expressed.
        val body: JsonElement = buildJsonObject { put("nodeId", nodeId) }
        return check(
            client.request(base + "/api/accounts/$id") {
                method = HttpMethod.Patch; auth(this); contentType(ContentType.Application.Json)
                setBody(body)
            },
        ).body()
    }

    /**
     * nombre becomes "label" and prioridad becomes "priority"; with both null the body is {}.
     */
    suspend fun editarCuenta(id: String, nombre: String?, prioridad: Int?): AccountInfo {
        // Only the fields that were given are sent.
        val body: JsonElement = buildJsonObject {
            if (nombre != null) put("label", nombre)
            if (prioridad != null) put("priority", prioridad)
        }
        // The method is set last in the block; the request is built only after the whole block has
        // run, so the order here does not matter.
        val response = client.request("$base/api/accounts/$id") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Patch
        }
        return check(response).body()
    }

    suspend fun borrarCuenta(id: String): JsonObject {
        // A DELETE built through client.request with no body.
        val response = client.request("$base/api/accounts/$id") {
            auth()
            method = HttpMethod.Delete
        }
        return check(response).body()
    }

    /**
     * `POST /api/accounts/{id}/login`: reinicia el login del agente.
     * Manda un BODY JSON vacío (`{}`).
     */
    suspend fun reiniciarLogin(id: String): JsonObject {
        // The URL is set inside the builder, so client.request gets no URL argument.
        val r = client.request {
            url("${base}/api/accounts/$id/login")
            auth()
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(JsonObject(emptyMap()))   // body `{}`
            method = HttpMethod.Post
        }
        return check(r).body()
    }

    /**
     * `GET /api/accounts/{id}/login`: consulta el estado del login actual.
     */
    suspend fun estadoLogin(id: String): LoginStatus = getJson("/api/accounts/$id/login")

    /**
     * `POST /api/accounts/{id}/login/input`: manda `texto` como campo `text`
     * al prompt del login.
     */
    suspend fun escribirLogin(id: String, texto: String): JsonObject {
        // texto is sent under the key "text".
        val body: JsonElement = buildJsonObject { put("text", texto) }
        val r = client.request {
            url("${base}/api/accounts/$id/login/input")
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }
        return check(r).body()
    }

    /**
     * Returns the usage list decoded as UsageItem entries.
     */
    suspend fun uso(): List<UsageItem> =
        check(client.get("$base/api/usage") { auth() }).body()

    /**
     * The same /login path serves three methods: GET reads the status, POST restarts the login and
     * DELETE cancels it.
     */
    suspend fun cancelarLogin(id: String): JsonObject =
        check(client.delete("$base/api/accounts/$id/login") { auth() }).body()

    // POST with an empty JSON object as the body
    suspend fun liberarLimite(id: String): JsonObject =
        check(client.post("$base/api/accounts/$id/clear-limit") {
            // Clears the account's limit through a POST with an empty JSON object.
            auth(); contentType(ContentType.Application.Json); setBody<JsonElement>(JsonObject(emptyMap()))
        }).body()

    /**
     * Only autoSwitch, relevoAtPct and queueWhenExhausted are copied from s; any other Settings
     * field is not sent. The server's reply is decoded as the new Settings.
     */
    suspend fun guardarAjustes(s: Settings): Settings {
        val body: JsonElement = buildJsonObject {
            put("autoSwitch", s.autoSwitch)
            put("relevoAtPct", s.relevoAtPct)
            put("queueWhenExhausted", s.queueWhenExhausted)
        }
        val r = client.put("$base/api/settings") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // response.call.body() decodes the same body as response.body().
        return check(r).call.body()
    }

    /**
     * Lists the MCP servers from the current base.
     */
    suspend fun mcp(): List<McpServer> {
        val r = client.get("$base/api/mcp") { auth(this) }
        return check(r).call.body()
    }

    /**
     * The JsonObject is sent as given.
     */
    suspend fun agregarMcp(cuerpo: JsonObject): McpServer {
        // Sent as a JsonElement body
        val element: JsonElement = cuerpo
        val r = client.post("$base/api/mcp") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(element)
        }
        return check(r).call.body()
    }

    /**
     * Toggles a single server by sending {"enabled": activo}.
     */
    suspend fun activarMcp(id: String, activo: Boolean): McpServer = check(
        client.patch("$base/api/mcp/$id") { auth(); contentType(ContentType.Application.Json); setBody<JsonElement>(buildJsonObject { put("enabled", activo) }) }
    ).body()

    /**
     * Returns the server's raw reply to the deletion.
     */
    suspend fun borrarMcp(id: String): JsonObject = check(
        client.delete("$base/api/mcp/$id") { auth() }
    ).body()

    /**
     * Reads the Omnia integration data as OmniaInfo.
     */
    suspend fun omnia(): OmniaInfo = check(client.get("$base/api/omnia") { auth() }).body()

    // --- Omnia: tokens ---

    // Only the tokens that are given go into the body; the request is a PUT.
    suspend fun guardarOmnia(mcpToken: String?, gitToken: String?): OmniaInfo {
        // Each token is left out when null, so one token can be updated alone; with both null the
        // body is {}.
        val cuerpo: JsonElement = buildJsonObject {
            if (mcpToken != null) put("mcpToken", mcpToken)
            if (gitToken != null) put("gitToken", gitToken)
        }
        return check(client.put("${base}/api/omnia") {
            auth(); contentType(ContentType.Application.Json); setBody(cuerpo)
        }).body()
    }

    /**
     * Lists the repositories visible through Omnia.
     */
    suspend fun reposOmnia(): List<RepoInfo> =
        check(client.get("${base}/api/omnia/repos") { auth() }).body()

    // --- Nodos ---

    suspend fun nodos(): NodesInfo =
        check(client.get("${base}/api/nodes") { auth() }).body()

    // Enables or disables a node with a PATCH carrying {"enabled": activo}.
    suspend fun activarNodo(id: String, activo: Boolean): JsonObject {
        // id is concatenated into the path without encoding.
        val path = "/api/nodes/" + id
        val body: JsonElement = buildJsonObject { put("enabled", activo) }
        val response = client.request(base + path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Patch
        }
        return check(response).body()
    }

    /**
     * A plain GET written through client.request with the method given explicitly.
     */
    suspend fun respaldoProyecto(id: String): BackupInfo {
        val path = "/api/projects/" + id + "/backup"
        val response = client.request(base + path) {
            auth()
            method = HttpMethod.Get
        }
        return check(response).body()
    }

    // Restores a project; the node is only sent when one is given.
    suspend fun restaurarProyecto(id: String, nodeId: String?): RestoreResult {
        // With a null nodeId the body is {}, so the node choice is left to the server.
        val path = "/api/projects/" + id + "/restore"
        val body: JsonElement = buildJsonObject {
            if (nodeId != null) {
                put("nodeId", nodeId)
            }
        }
        val response = client.request(base + path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }
        return check(response).body()
    }

    //respaldos y equipo 

    suspend fun respaldos(): BackupsEstado =
        check(client.get("$base/api/backups") { auth() }).body()

    /** Lanza un respaldo forzado ahora. */
    suspend fun respaldarAhora(): JsonObject =
        check(client.post("$base/api/backups/run") {
            // The body is always {"force": true}.
            auth()
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject { put("force", true) })
        }).body()

    /**
     * Reads the team data as TeamInfo.
     */
    suspend fun equipo(): TeamInfo =
        check(client.get("$base/api/team") { auth() }).body()

    // ── Team membership ──────────────────────────────────────────────────────
    suspend fun agregarAlEquipo(email: String): JsonObject {
        // email is sent in the body, so it needs no URL encoding.
        val body: JsonElement = buildJsonObject { put("email", email) }
        val r = client.post("$base/api/team") { auth(); contentType(ContentType.Application.Json); setBody(body) }
        return check(r).body<JsonObject>()
    }
    suspend fun quitarDelEquipo(email: String): JsonObject {
        // The email is encoded because it sits in the path, so "a@b" becomes "a%40b".
        val r = client.delete("$base/api/team/${email.encodeURLParameter()}") { auth() }
        return check(r).body<JsonObject>()
    }

    // ── App updates ──────────────────────────────────────────────────────────
    // Any failure, including a non-success status, yields null.
    suspend fun ultimaVersion(): Release? = runCatching {
        // No auth() is called, so this request carries no Authorization header. Exceptions from
        // the network or from decoding are caught by the surrounding runCatching.
        val r = client.get("$base/api/app/latest")
        // A non-success status gives null without reading the body, instead of the ApiError that
        // check() would throw.
        if (r.status.isSuccess()) r.body<Release>() else null
    }.getOrNull()

    // ── Websocket ────────────────────────────────────────────────────────────
    fun urlWs(): String = base.replaceFirst("http", "ws") + "/ws?token=" + (token() ?: "")
}
