package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * token is a function, so it is evaluated at each call rather than fixed at construction.
 */
class Api(
    val base: String,
    private val token: () -> String?,
    timeoutMs: Long = 900_000,
) {

    val client: HttpClient = HttpClient {
        install(ContentNegotiation) { json() }
        // The default 900_000 ms is 15 minutes per request.
        install(HttpTimeout) { requestTimeoutMillis = timeoutMs }
    }

    // ── Team membership ──────────────────────────────────────────────────────
    suspend fun agregarAlEquipo(email: String): JsonObject {
        val body: JsonElement = buildJsonObject { put("email", email) }
        // The JSON content type lets ContentNegotiation serialize the body as JSON.
        val r = client.post("$base/api/team") { auth(); contentType(ContentType.Application.Json); setBody(body) }
        return check(r).body<JsonObject>()
    }
    suspend fun quitarDelEquipo(email: String): JsonObject {
        // encodeURLParameter escapes characters such as '@' and '/', so the whole email stays one
        // path segment.
        val r = client.delete("$base/api/team/${email.encodeURLParameter()}") { auth() }
        return check(r).body<JsonObject>()
    }

    // ── App updates ──────────────────────────────────────────────────────────
    // Any failure, including a non-success status, yields null.
    suspend fun ultimaVersion(): Release? = runCatching {
        // This request is sent without auth().
        val r = client.get("$base/api/app/latest")
        if (r.status.isSuccess()) r.body<Release>() else null
    }.getOrNull()

    // ── Websocket ────────────────────────────────────────────────────────────
    fun urlWs(): String = base.replaceFirst("http", "ws") + "/ws?token=" + (token() ?: "")
}
