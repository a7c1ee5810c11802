package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import pe.seldenex.coder.platform.crearHttpClient

/**
 * status stays 0 when the error is raised locally rather than from an HTTP response.
 */
class ApiError(message: String, val status: Int = 0) : RuntimeException(message)

class Api(private val token: () -> String?) {
    val base = "https://coder.example"

    val client: HttpClient = crearHttpClient {
        // Non-2xx responses come back as normal responses instead of Ktor exceptions, so every
        // call must go through check() to turn them into ApiError.
        expectSuccess = false
        install(ContentNegotiation) { json(coderJson) }
        install(WebSockets)
    }

    private fun io.ktor.client.request.HttpRequestBuilder.auth() {
        // With no token, the request goes out without an Authorization header.
        token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /**
     * The body is read only on failure, so a successful response stays unread for body() later.
     */
    private suspend fun HttpResponse.check(): HttpResponse {
        if (!status.isSuccess()) {
            val text = runCatching { bodyAsText() }.getOrDefault("")
            // An unreadable body, non-JSON text or a missing "error" field all fall back to "Error
            // <code>", e.g. "Error 404".
            val msg = runCatching { coderJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }
                .getOrNull() ?: "Error ${status.value}"
            throw ApiError(msg, status.value)
        }
        return this
    }

    private suspend inline fun <reified T> getJson(path: String, block: HttpRequestBuilder.() -> Unit = {}): T =
        client.get(base + path) { auth(); block() }.check().body()

    /** Cualquier método que no sea PATCH, POST o PUT se envía como DELETE, sin cuerpo. */
    private suspend inline fun <reified T> sendJson(method: String, path: String, body: JsonElement?): T {
        val r = when (method) {
            "PATCH" -> client.patch(base + path) {
                auth()
                contentType(ContentType.Application.Json)
                // A null body is sent as an empty JSON object, never as an empty request.
                setBody(body ?: JsonObject(emptyMap()))
            }
            "POST" -> client.post(base + path) {
                auth()
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            "PUT" -> client.put(base + path) {
                auth()
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            else -> client.delete(base + path) { auth() }
        }.check()
        return r.body()
    }

    /* ---- Auth ---- */
    suspend fun config(): AuthConfig = getJson("/api/v2/users/authmethods")

    /**
     * Only the session token is kept from the login response.
     */
    suspend fun login(email: String, password: String): String =
        sendJson<LoginResponse>("POST", "/api/v2/users/login",
            JsonObject(mapOf("email" to JsonPrimitive(email), "password" to JsonPrimitive(password)))
        ).session_token

    suspend fun me(): User = getJson("/api/v2/users/me")

    suspend fun myOrgs(): List<Organization> = getJson("/api/v2/organizations/me")

    /* ---- Workspaces ---- */
    suspend fun workspaces(filter: String? = null): List<Workspace> =
        getJson<WorkspacesResponse>("/api/v2/workspaces") {
            parameter("limit", 0); parameter("offset", 0)
            // q is always present, as an empty string when the filter is null or blank.
            if (!filter.isNullOrBlank()) parameter("q", filter) else parameter("q", "")
        }.workspaces

    suspend fun workspace(id: String): Workspace =
        getJson("/api/v2/workspaces/$id")

    suspend fun templates(orgId: String): List<Template> =
        getJson("/api/v2/organizations/$orgId/templates")

    /** Lanza ApiError si Coder rechaza la petición. */
    suspend fun transition(workspaceId: String, kind: String) {
        client.put(base + "/api/v2/workspaces/$workspaceId/$kind") {
            auth(); contentType(ContentType.Application.Json)
            setBody(JsonObject(emptyMap()))
        }.check()
    }

    suspend fun build(workspaceId: String, transition: String) {
        client.post(base + "/api/v2/workspaces/$workspaceId/builds") {
            auth(); contentType(ContentType.Application.Json)
            setBody(buildJsonObj("transition" to JsonPrimitive(transition)))
        }.check()
    }

    suspend fun createWorkspace(orgId: String, name: String, templateVersionId: String) {
        client.post(base + "/api/v2/organizations/$orgId/members/me/workspaces") {
            auth(); contentType(ContentType.Application.Json)
            setBody(buildJsonObj(
                "name" to JsonPrimitive(name),
                "template_version_id" to JsonPrimitive(templateVersionId),
                "automatic_updates" to JsonPrimitive("always"),
                "rich_parameter_values" to JsonArray(emptyList()),
            ))
        }.check()
    }

    suspend fun updateName(workspaceId: String, name: String) {
        client.patch(base + "/api/v2/workspaces/$workspaceId") {
            auth(); contentType(ContentType.Application.Json)
            setBody(buildJsonObj("name" to JsonPrimitive(name)))
        }.check()
    }

    suspend fun deleteWorkspace(workspaceId: String, orphan: Boolean) {
        client.delete(base + "/api/v2/workspaces/$workspaceId") {
            // orphan is sent as a query parameter, since the DELETE has no body.
            auth(); parameter("orphan", orphan)
        }.check()
    }

    /* ---- Agente ---- */
    /** Devuelve el token de la sesión y el socket abierto hacia el primer agente del espacio. */
    suspend fun openAgent(workspaceId: String): Pair<String, WebSocket> {
        // Takes the first agent of the first resource that has any in the latest build; an empty
        // list throws ApiError with status 0.
        val a = workspace(workspaceId).latest_build.resources
            .flatMap { it.agents.orEmpty() }.firstOrNull()
            ?: throw ApiError("Aún no hay nada encendido en este espacio")

        val r = client.post(base + "/api/v2/workspaceagents/${a.id}/pty") { auth() }.check()
        val session = r.body<DynamicSSHSession>()
        val ws = client.webSocketSession(urlString = base + session.url.deLaInfraInterna()) { auth() }
        // The token returned belongs to this PTY session, not the user's login token.
        return session.session_token to ws
    }

    /** Descarga un archivo y devuelve su nombre junto con su contenido. */
    suspend fun fileBytes(path: String, floor: String?): Pair<String, ByteArray> {
        val r = client.get(base + "/api/v2/files") { auth(); parameter("path", path) }.check()
        // The last path segment becomes the name, and "archivo" is used when the path ends in '/'
        // or is empty.
        val salida = path.substringAfterLast('/').ifBlank { "archivo" }
        // Only a remainder that does not start with '/' adds a leading folder; with floor "/srv/"
        // and path "/srv/a/b.txt" the remainder is "/a/b.txt", so the name is just "b.txt".
        val l = floor?.let { path.removePrefix(it.trimEnd('/')).substringBefore('/', "") }
        val nombre = if (l.isNullOrBlank()) salida else "$l/$salida"
        return nombre to r.body<ByteArray>()
    }

    suspend fun chat(id: String): Chat = getJson("/api/v2/aibridge/sessions/$id")

    /** Crea un chat nuevo (template + proveedor); el agente es opcional. */
    suspend fun createChat(template: String, provider: String, agent: String? = null): Chat =
        sendJson("POST", "/api/v2/aibridge/sessions", buildJsonObj(
            "template_id" to JsonPrimitive(template),
            "provider" to JsonPrimitive(provider),
            "agent_id" to (agent?.let { JsonPrimitive(it) } ?: JsonNull),
        ))

    /**
     * A null body is sent as {} and the reply is parsed as generic JSON and discarded.
     */
    suspend fun startChat(id: String) { sendJson<JsonElement>("POST", "/api/v2/aibridge/sessions/$id/start", null) }

    suspend fun setChatMode(id: String, mode: String) {
        sendJson<JsonElement>("PUT", "/api/v2/aibridge/sessions/$id", buildJsonObj("mode" to JsonPrimitive(mode)))
    }

    suspend fun agentChats(workspaceId: String): List<Chat> =
        getJson("/api/v2/workspaces/$workspaceId/agent-chats")
}
